package versioncheck;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import logging.AppLogger;
import prefs.DeviceInfo;

/**
 * Asks the version server for the latest version of the app and the ad cap.
 */
public class VersionCheckTask extends AsyncTask<Void, Void, JSONObject> {

    public interface VersionCheckListener {
        void onLatestVersion(int version);

        void onCapReceived(int cap);
    }

    private final String address;
    private final VersionCheckListener listener;

    public VersionCheckTask(Context context, VersionCheckListener listener) {
        // The address is read once here, so changing the version server later does not affect an
        // already created task.
        this.address = new DeviceInfo(context).getVersionServer();
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Ten seconds each for connecting and for waiting on data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A non-2xx reply makes getInputStream throw. It is then caught below and counted as a
            // failed check.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream and blocks for at least one byte otherwise, so
                // the loop ends only at the end.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            AppLogger.log(getClass(), "version check failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A failed request or parse calls neither listener method.
        if (result == null) return;
        // Each callback runs on the main thread and only when its key is present. A present but
        // non-numeric value arrives as 0.
        if (result.has("version")) listener.onLatestVersion(result.optInt("version"));
        if (result.has("cap")) listener.onCapReceived(result.optInt("cap"));
    }
}
