package it.mirko.transcriber.common.connection;

/**
 * Holds one transcription step as it is handed to the listeners: the text so far, its 1-based
 * index, the total and the stream id.
 */
public class TranscriptionResult {
    private String text;
    private int index;
    private int total;

    public int getStreamId() {
        return streamId;
    }

    private int streamId;

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public int getTotal() {
        return total;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    /**
     * Package-private, so only code in this package sets the index; WitTask always stores a step
     * or order plus one.
     */
    void setIndex(int index) {
        this.index = index;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
