package data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;

/**
 * The saved transcriptions (history), kept as a JSON file in the app's files.
 */
public class FileManager {
    private final File file;

    public FileManager(Context context) {
        file = new File(context.getFilesDir(), "history.json");
    }

    /**
     * A missing file, an unreadable file or invalid JSON all read as an empty history.
     */
    private synchronized JSONArray read() {
        try {
            if (file.exists()) {
                return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            AppLogger.log(getClass(), "read failed: " + e);
        }
        return new JSONArray();
    }

    // written beside the history and renamed over it, so the history file is never left partly written
    private synchronized void write(JSONArray items) {
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // With ATOMIC_MOVE the rename is all or nothing. If it fails, the old history stays
            // and the failure is only logged.
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            AppLogger.log(getClass(), "write failed: " + e);
        }
    }

    /**
     * @return the saved transcriptions, newest first
     */
    public List<HistoryItem> getAll() {
        JSONArray items = read();
        List<HistoryItem> list = new ArrayList<>();
        // save appends, so entries are stored oldest first and read backwards.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject o = items.optJSONObject(i);
            Bitmap face = null;
            if (o.has("face")) {
                // face is a PNG in Base64, as written by save.
                byte[] png = Base64.decode(o.optString("face"), Base64.DEFAULT);
                face = BitmapFactory.decodeByteArray(png, 0, png.length);
            }
            // org.json's put with a null value removes the key, so an absent sender or path reads
            // back as null. An absent time reads as 0.
            list.add(new HistoryItem(o.optString("text"), o.has("sender") ? o.optString("sender") : null,
                    o.has("path") ? o.optString("path") : null, face, o.optLong("time")));
        }
        return list;
    }

    public HistoryItem findByText(String text, String sender) {
        for (HistoryItem item : getAll()) {
            // A null sender matches any sender. The newest match is returned, since getAll is
            // newest first.
            if (item.getText().equals(text) && (sender == null || sender.equals(item.getSubtitle()))) {
                return item;
            }
        }
        return null;
    }

    /**
     * save, read and write lock the same object, so two saves through one FileManager cannot lose
     * each other's entry.
     */
    public synchronized void save(HistoryItem item) {
        JSONArray items = read();
        try {
            JSONObject o = new JSONObject();
            o.put("text", item.getText());
            o.put("sender", item.getSubtitle());
            o.put("path", item.getAudioPath());
            o.put("time", item.getTimestamp());
            if (item.getFace() != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // PNG is lossless, so the quality 100 is ignored.
                item.getFace().compress(Bitmap.CompressFormat.PNG, 100, png);
                o.put("face", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            }
            // Appended last, so this entry is the newest.
            items.put(o);
        } catch (JSONException e) {
            AppLogger.log(getClass(), "save failed: " + e);
        }
        write(items);
    }

    public synchronized void delete(String text) {
        JSONArray items = read();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            // Every entry with this text is removed, whatever its sender.
            if (!text.equals(items.optJSONObject(i).optString("text"))) kept.put(items.optJSONObject(i));
        }
        write(kept);
    }
}
