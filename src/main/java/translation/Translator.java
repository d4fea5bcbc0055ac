package translation;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import logging.AppLogger;
import prefs.DeviceInfo;

/**
 * Translates a text from the transcription language into another with the translation server
 * (apertium-apy: GET /translate?langpair=en|es&q=...).
 */
public class Translator extends AsyncTask<Void, Void, Integer> {

    public interface Listener {
        void onTranscriptionResult(String text, int id);

        void onNoConnection(int id);

        // the server answered without a translation (e.g. a language pair it does not have)
        void onNoResponse(int id);

        void onTimeout(int id);
    }

    // the earlier TranscriberActivity's names: the translation, and no connection (told with what was asked)
    public interface ConnectionListener extends Listener {
        void onTextResult(String result, int requestCode);

        void onConnectionFailed(String language, String text, int requestCode);

        default void onTranscriptionResult(String text, int id) {
            onTextResult(text, id);
        }
    }

    /**
     * Statuses passed from doInBackground to onPostExecute.
     */
    private static final int OK = 0;
    private static final int NO_CONNECTION = 1;
    private static final int NO_RESPONSE = 2;
    private static final int TIMEOUT = 3;

    private final String server;
    private final String from;
    private final String to;
    private final String text;
    private int requestId;
    private Listener listener;
    private String translation;

    public Translator(String languageCode, DeviceInfo preferences, String text) {
        this.server = preferences.getTranslationServer();
        // The source is the transcription language as set now; the target is the code passed in.
        this.from = preferences.getLanguageCode();
        this.to = languageCode;
        this.text = text;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // The pool executor lets translations run in parallel instead of one after another.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            // Both parts are URL-encoded as UTF-8, so the pair "en|es" goes out as en%7Ces.
            String query = "langpair=" + URLEncoder.encode(from + "|" + to, "UTF-8") + "&q=" + URLEncoder.encode(text, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/translate?" + query).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            try {
                // Codes of 400 and above read the error stream, so the server's JSON reason can
                // still be logged. A null stream leaves the body empty, which fails parsing as
                // NO_RESPONSE.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                // The body's responseStatus decides, not the HTTP code. A missing status reads as
                // 0 and counts as no translation.
                if (json.optInt("responseStatus") != HttpURLConnection.HTTP_OK) {
                    AppLogger.log(getClass(), "no translation: " + json.opt("responseDetails"));
                    return NO_RESPONSE;
                }
                translation = json.getJSONObject("responseData").getString("translatedText");
                return OK;
            } finally {
                // Runs on every outcome, including when parsing throws.
                connection.disconnect();
            }
        } catch (SocketTimeoutException e) {
            return TIMEOUT;
        } catch (IOException e) {
            AppLogger.log(getClass(), "translation failed: " + e);
            return NO_CONNECTION;
        } catch (JSONException e) {
            return NO_RESPONSE;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        // With no listener, the result is dropped.
        if (listener == null) return;
        switch (status) {
            case OK:
                listener.onTranscriptionResult(translation, requestId);
                break;
            case NO_CONNECTION:
                // A ConnectionListener gets the target language and the text instead of
                // onNoConnection.
                if (listener instanceof ConnectionListener) {
                    ((ConnectionListener) listener).onConnectionFailed(to, text, requestId);
                } else {
                    listener.onNoConnection(requestId);
                }
                break;
            case TIMEOUT:
                listener.onTimeout(requestId);
                break;
            // NO_RESPONSE and any other status end here.
            default:
                listener.onNoResponse(requestId);
                break;
        }
    }
}
