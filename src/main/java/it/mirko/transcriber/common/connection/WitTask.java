package it.mirko.transcriber.common.connection;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.DeviceInfo;
import logging.AppLogger;

/**
 * Result texts " ??? ", " *0* " and " ?*?*? " are markers for unintelligible, timeout and no
 * server; onPostExecute maps them to the listener methods.
 */
public class WitTask extends AsyncTask<InputStream, TranscriptionResult, TranscriptionResult> {

    /**
     * This one value goes both into the query string and into the Accept header, so they always
     * match.
     */
    private static String apiVersion = "20230215";

    private String tag = "WitTask";

    private String token;
    private String server;
    /**
     * Order -1 marks single-task mode. Wit.start sets the order and total only for the per-stream
     * tasks.
     */
    private int order = -1;
    private int total = -1;
    private int streamId;

    long startTime;

    private long sampleRate;
    private Wit.ResultListener listener;

    WitTask(String token) {
        this.token = token;
    }

    private String requestTranscription(InputStream stream, TranscriptionResult result, int index, String lastLine) {

        // Every request first waits one second, so three streams in one task take at least three
        // seconds.
        SystemClock.sleep(1000);

        String line = null;

        try {

            String endian = "little";
            // The audio must be raw 16-bit signed little-endian PCM, e.g. rate 16000 gives
            // "...;bits=16;rate=16000;endian=little".
            String type = "audio/raw;encoding=signed-integer;bits=16;rate=" + sampleRate + ";endian=" + endian;
            Log.e(tag, "type : " + type);

            String token = DeviceInfo.decodeToken(this.token);

            URL url = new URL(String.format("%s/speech?v=%s", server, apiVersion));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", String.format("Bearer %s", token));
            connection.setRequestProperty("Accept", "application/vnd.wit." + apiVersion);
            connection.setRequestProperty("Content-Type", type);
            connection.setRequestProperty("Transfer-Encoding", "chunked");
            // Chunk length 0 uses the default chunk size, so the body is streamed without knowing
            // its length.
            connection.setChunkedStreamingMode(0);

            try {
                OutputStream out = connection.getOutputStream();
                copyStream(out, stream);
                Log.e(tag, "data sent");

                InputStream in;
                int responseCode = connection.getResponseCode();
                Log.e(tag, "CODE HTTP: " + responseCode);

                if(responseCode == HttpURLConnection.HTTP_OK){
                    in = connection.getInputStream();
                } else {
                    in = connection.getErrorStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder builder = new StringBuilder();
                String partialLine = null;
                // The response holds several JSON objects one after another, and each one ends on
                // a line that is just "}". Each complete object is published as a partial with
                // lastLine in front of it.
                while ((partialLine = reader.readLine()) != null) {
                    builder.append(partialLine);

                    if (partialLine.equals("}")) {
                        line = builder.toString();
                        String lastPart = parseResponse(builder.toString());
                        result = new TranscriptionResult();
                        Log.e(tag, "line partial: " + lastLine + lastPart);
                        // This uses the streams field set in doInBackground, so the method only
                        // works when called from there.
                        result.setTotal(streams.length);
                        result.setIndex(index + 1);
                        result.setText(lastLine + lastPart);
                        result.setStreamId(streamId);

                        publishProgress(result);

                        builder = new StringBuilder();
                    }
                }

                Log.e(tag, "line end!");

                in.close();
            } finally {
                connection.disconnect();
            }

        } catch (Exception e) {
            Log.e(tag, "An error occurred during the request: " + e.getMessage());
        }
        Log.e(tag, "parse index : " + index);

        // This is the last complete object, or null if none arrived or the request failed; the
        // caller parses it again.
        return line;
    }


    private String parseResponse(String buffer) {
        Log.e(tag, "whole json: " + buffer);

        if (buffer == null) {
            return null;
        }

        boolean isErrorStream = buffer.contains("\"error\":");
        Log.e(tag, "parse: is errorStream " + isErrorStream);

        try {
            JSONObject json = new JSONObject(buffer);
            Log.e(tag, "parse: json " + json.toString(2));
            if (isErrorStream) {
                // error codes map to marker strings, anything else is unintelligible
                String error = json.getString("code");
                switch (error) {
                    case "timeout":
                        return " *0* ";
                    case "no-auth":
                        return " ?*?*? ";
                    case "rate-limit":
                        return " ?*?*? ";
                }
            } else {
                return json.getString("text");
            }
        } catch (JSONException e) {
            Log.e(tag, "parse: exception: " + e.getMessage());
        }

        return " ??? ";
    }

    /**
     * Only out is closed here, which ends the chunked body; inStream stays open.
     */
    private void copyStream(OutputStream out, InputStream inStream) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = inStream.read(buf)) > -1) {
            out.write(buf, 0, len);
        }
        out.close();
    }

    private InputStream[] streams;

    @Override
    protected TranscriptionResult doInBackground(InputStream... streams) {

        startTime = System.currentTimeMillis();
        this.streams = streams;
        TranscriptionResult result = new TranscriptionResult();

        String lastParsed = "";
        String lastLine = "";

        for (int i = 0; i < streams.length; i++) {
            // check if task is already canceled and exit
            if (isCancelled()) {
                break;
            }

            // lastParsed gathers every earlier parsed text, markers included, so the partials show
            // everything heard so far.
            String line = requestTranscription(streams[i], result, i, lastParsed);

            String parsed = parseResponse(line);

            // sum all responses appending the partial result
            if (parsed != null) lastParsed = lastParsed + parsed + " ";

            String text = null;

            //  if no errors, fix response by adding uppercase (first step) or space (other steps)
            if (parsed != null) {

                switch (parsed) {
                    case " *0* ":
                        Log.e(tag, "doInBackground: TIMEOUT! ");
                        text = " *0* ";
                        break;
                    case " ?*?*? ":
                        Log.e(tag, "doInBackground: NO_SERVER! ");
                        text = " ?*?*? ";
                        break;
                    case " ??? ":
                        // When the last of several steps is unintelligible, the earlier text is
                        // kept and ended with a period, e.g. "Hello " gives "Hello .".
                        if (i == streams.length - 1 && streams.length > 1) {
                            text = lastLine + ".";
                        } else {
                            text = " ??? ";
                        }
                        break;
                    default:
                        // The first step is capitalised, e.g. "hello" becomes "Hello"; a text one
                        // character long stays as it is.
                        if (i == 0 && parsed.length() > 1) {
                            parsed = parsed.substring(0, 1).toUpperCase() + parsed.substring(1);
                        }
                        if (i > 0 && i + 1 < streams.length && !parsed.isEmpty()) {
                            Log.e(tag, "parse: add space if not empty ");
                            parsed = " " + parsed;
                        }

                        text = lastLine + parsed;

                        if (text.equals("null")) {
                            return null;
                        }

                        // Example with two streams: step 1 "Hello" becomes "Hello ", and step 2
                        // "world" gets no space in front, giving "Hello world".
                        if (i + 1 < streams.length && !text.endsWith(" ")) {
                            Log.e(tag, "parse : add space");
                            text = text + " ";
                        }
                        if (i + 1 == streams.length && text.isEmpty()) {
                            text = " ??? ";
                        }
                        break;
                }

            }

            // set values for progress, in a new result: the UI thread reads the published one later
            result = new TranscriptionResult();
            // A single task reports step i+1 of streams.length. A per-stream task reports order+1
            // of the total set by Wit.
            if (this.order == -1) {
                result.setTotal(streams.length);
                result.setIndex(i + 1);
            } else {
                AppLogger.log(this.getClass(), "num " + this.order);
                AppLogger.log(this.getClass(), "response#" + this.order + ": " + text);
                result.setTotal(total);
                result.setIndex(this.order + 1);
            }
            result.setText(text);
            result.setStreamId(streamId);

            publishProgress(result);

            // A null text keeps the previous lastLine.
            if (text != null) lastLine = text;
        }

        return result;
    }

    @Override
    protected void onPostExecute(TranscriptionResult result) {
        super.onPostExecute(result);

        if (listener != null && result != null) {
            if (result.getText() == null) {
                listener.onNoResult(result);
            } else {
                if (result.getText().equals(" ??? ")) {
                    listener.onUnintelligible(result);
                } else if (result.getText().equals(" *0* ")) {
                    listener.onTimeout(result);
                } else if (result.getText().equals(" ?*?*? ")) {
                    listener.onNoServer(result);
                } else {
                    listener.onSuccess(result);
                }
            }
        }

        if (streamListener != null && result != null) {
            AppLogger.log(this.getClass(), "onPostEx");
            streamListener.onStreamResult(this.order, result, this.total);
        }


        Log.e(tag, "onPostExecute: time " + (System.currentTimeMillis() - startTime));
    }

    @Override
    protected void onProgressUpdate(TranscriptionResult... values) {
        super.onProgressUpdate(values);

        TranscriptionResult result = values[0];

        if (result != null) {
            int index = result.getIndex();
            int length = streams.length;
            AppLogger.log(this.getClass(), "step# " + index + " of " + length);

            String step = result.getText();

            Log.e(tag, "onProgressUpdate: " + step);

            // A per-stream task holds one stream, so its own step result passes only when its
            // order is 0. The partials from requestTranscription carry index 1 and always pass.
            if (index <= length) {
                if (step != null) {
                    switch (step) {
                        case " ??? ":
                            // A marker stops the task early. onPostExecute is called by hand
                            // because AsyncTask runs onCancelled instead of it once a task is
                            // cancelled. The loop in doInBackground stops at its next isCancelled
                            // check.
                            cancel(true);
                            result.setText(" ??? ");
                            onPostExecute(result);
                            break;
                        case " *0* ":
                            cancel(true);
                            result.setText(" *0* ");
                            onPostExecute(result);
                            break;
                        case " ?*?*? ":
                            cancel(true);
                            result.setText(" ?*?*? ");
                            onPostExecute(result);
                            break;
                        default:
                            if (listener != null) {
                                listener.onPartialResult(result);
                            }
                            break;
                    }
                } else {
                    // A null text also stops the task, and onPostExecute then reports it through
                    // onNoResult.
                    cancel(true);
                    onPostExecute(result);
                }
            }
        } else {
            onPostExecute(null);
        }
    }

    void setStreamListener(Wit.StreamListener streamListener) {
        this.streamListener = streamListener;

        AppLogger.log(this.getClass(), "listener " + this.streamListener);
    }

    private Wit.StreamListener streamListener;

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.e(tag, "onCancelled: ");
        // After cancellation the listeners are cleared, so any onProgressUpdate still queued
        // reaches no listener.
        streamListener = null;
        listener = null;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public void setListener(Wit.ResultListener listener) {
        this.listener = listener;
    }

    void setOrder(int order) {
        this.order = order;
    }

    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    void setTotal(int total) {
        this.total = total;
    }

    void setServer(String server) {
        this.server = server;
    }
}
