package it.mirko.transcriber.common.connection;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;

/**
 * Sends audio to the speech server either as one WitTask that handles every stream in turn, or as
 * one WitTask per stream that run in parallel.
 */
public class Wit implements Parcelable {

    private String tag = "Wit";

    private String token;
    private String server;
    private long sampleRate;
    private WitTask task;
    private List<WitTask> tasks = new ArrayList<>();
    private ResultListener listener;
    private int streamId;

    /**
     * Streams keep the order of the files; in multi-stream mode stream i becomes the task with
     * order i.
     */
    public void addFiles(List<File> files) {
        streams = new InputStream[files.size()];
        for (int i = 0; i < files.size(); i++) {
            try {
                streams[i] = new FileInputStream(files.get(i));
            } catch (FileNotFoundException e) {
                Log.e(tag, "addFiles: " + e.getMessage());
            }
        }
    }

    public interface ResultListener {
        void onSuccess(TranscriptionResult result);
        void onTimeout(TranscriptionResult result);
        void onUnintelligible(TranscriptionResult result);
        void onPartialResult(TranscriptionResult result);
        void onNoResult(TranscriptionResult result);
        void onNoServer(TranscriptionResult result);
    }

    /**
     * Multi-stream mode cancels every task started so far, while single mode cancels and then
     * drops its one task.
     */
    public void cancel() {
        Log.e(tag, "cancel: ");
        if (multiStream) {
            for (WitTask task : tasks) {
                AppLogger.log(this.getClass(), "Cancel task " + task);
                if (task != null) {
                    task.cancel(true);
                }
            }
        } else {
            if (task != null) {
                task.cancel(true);
                task = null;
            }
        }
    }

    /**
     * addFiles must run first, because streams is null until then. In multi-stream mode results
     * arrive through streamListener; otherwise they arrive through listener.
     */
    public void start() {
        if (multiStream) {
            AppLogger.log(this.getClass(), "Stream length " + streams.length);
            for (int i = 0; i < streams.length; i++) {
                WitTask task = new WitTask(token);
                task.setStreamId(streamId);
                AppLogger.log(this.getClass(), "Stream order " + streams[i]);
                task.setOrder(i);
                task.setSampleRate(sampleRate);
                task.setServer(server);
                // Every task gets the same total, so its result can be placed as order + 1 of
                // total, e.g. 2 of 3.
                task.setTotal(streams.length);
                task.setStreamListener(streamListener);
                // The thread-pool executor lets the per-stream tasks run at the same time instead
                // of queueing on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, streams[i]);
                tasks.add(task);
            }
        } else {
            task = new WitTask(token);
            task.setStreamId(streamId);
            task.setSampleRate(sampleRate);
            task.setServer(server);
            task.setListener(listener);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, streams);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only tag and token are parcelled, in the order the Parcel constructor reads them; a
        // recreated Wit has no server, rate, listeners or streams until they are set again.
        dest.writeString(tag);
        dest.writeString(token);
    }

    public static final Parcelable.Creator<Wit> CREATOR = new Parcelable.Creator<Wit>() {
        @Override
        public Wit createFromParcel(Parcel in) {
            return new Wit(in);
        }

        @Override
        public Wit[] newArray(int size) {
            return new Wit[size];
        }
    };

    private Wit(Parcel in) {
        tag = in.readString();
        token = in.readString();
    }

    public Wit(String token) {
        this.token = token;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public interface StreamListener {
        void onStreamResult(int stepIndex, TranscriptionResult result, int total);
    }

    private StreamListener streamListener;

    public void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }

    private InputStream[] streams;

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    // address of the speech server, a setting (DeviceInfo.getSpeechServer)
    public void setServer(String server) {
        this.server = server;
    }

    private boolean multiStream = false;

    public void setMultiStream(boolean multiStream) {
        this.multiStream = multiStream;
    }
}
