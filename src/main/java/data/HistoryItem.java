package data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * One saved transcription, or an ad shown among them in the history list.
 */
public class HistoryItem {
    private final String text;
    private final String sender;
    private final String audioPath;
    private final Bitmap face;
    private final long timestamp;
    /**
     * There is no setter, so items built by these constructors always have no ad and are
     * transcriptions.
     */
    private NativeAd ad;

    public HistoryItem(String text, long timestamp) {
        this(text, null, null, null, timestamp);
    }

    public HistoryItem(String text, String sender, String audioPath, Bitmap face, long timestamp) {
        this.text = text;
        this.sender = sender;
        this.audioPath = audioPath;
        this.face = face;
        this.timestamp = timestamp;
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap loadFace(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public String getText() {
        return text;
    }

    /**
     * The subtitle shown is the sender. It is null when there is none.
     */
    public String getSubtitle() {
        return sender;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public Bitmap getFace() {
        return face;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public NativeAd getAd() {
        return ad;
    }

    // Section keys are not used in this list: every entry is a transcription or an ad
    public String getKey() {
        return null;
    }

    public int getGroup() {
        return 0;
    }

    public int getKind() {
        // 1 for a transcription, 2 for an ad.
        return ad == null ? 1 : 2;
    }
}
