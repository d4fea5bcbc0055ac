package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import logging.AppLogger;

/**
 * Runs a task off the main thread and hands its result back on the main thread.
 */
public class TaskRunner {
    /**
     * One thread is shared by all instances, so tasks run one at a time in the order they were
     * submitted.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback<R> {
        void onResult(R result);
    }

    public <R> void runAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            R result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                AppLogger.log(getClass(), "task failed: " + e);
            }
            R done = result;
            // An effectively final copy, which the lambda needs.
            handler.post(() -> callback.onResult(done));
        });
    }
}
