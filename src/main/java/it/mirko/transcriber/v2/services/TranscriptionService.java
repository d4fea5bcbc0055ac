package it.mirko.transcriber.v2.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

import data.FileManager;

import data.HistoryItem;

import recognition.Notifier;

import prefs.DeviceInfo;

import util.TextActions;

import it.mirko.transcriber.v3.core.TranscriberCore;

import updates.UpdateManager;

import logging.AppLogger;

import translation.Translator;

/**
 * Foreground service that turns Notifier and Translator callbacks into notifications through
 * UpdateManager and records finished transcriptions in history; settings arrive as broadcasts.
 */
public
class TranscriptionService extends Service implements Notifier.Listener, Translator.Listener {

    private final String tag = getClass().getSimpleName();
    private TranscriberCore core;
    private UpdateManager transcriptionHelper;
    private FileManager historyRepository;
    private Notifier notifier;
    private String filePath;
    private boolean autoSave;
    private String translateLang;
    private SettingsReceiver settingsReceiver = new SettingsReceiver();
    private boolean fromCache;


    private Handler handler;
    /**
     * Runs once per finished transcription after the delay set in onTextComplete; helper and
     * repository are fetched again because onDestroy nulls them.
     */
    private final Runnable  completeRunnable = new Runnable() {
        @Override
        public
        void run() {
            Log.e(tag, "onTextComplete: " + currentText);
            if (transcriptionHelper == null) {
                transcriptionHelper = core.getUpdateManager();
            }
            if (historyRepository == null) {
                historyRepository = core.getFileManager();
            }
            boolean insertIntoDB = false;
            // Cached text skips history. Otherwise, new text is saved at once when autoSave is on,
            // or flagged insertIntoDB when it is off, and text already in history gets neither.
            if (!fromCache) {
                HistoryItem oldValue = historyRepository.findByText(currentText, null);
                if (oldValue == null && autoSave) {
                    HistoryItem historyItem = new HistoryItem(currentText, null, filePath, null, System.currentTimeMillis());
                    historyRepository.save(historyItem);
                }
                insertIntoDB = oldValue == null && !autoSave;
            }
            // Resets fromCache so the next live transcription is checked against history again.
            clearState();

            AppLogger.log(getClass(), "autoSave " + autoSave);

            transcriptionHelper.showCompleted(currentText, currentId, filePath, null, null, insertIntoDB, false, translateLang);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // false keeps the completed notification on screen while leaving the foreground
                // state.
                stopForeground(false);
            }
        }
    };

    private int currentId;
    private String currentText;

    int retryCount = 10;

    // testo letto da cache
    @Override
    public
    void onTextCompleteCached(String message, final int id) {
        Log.e(tag, "onTextCompleteCached: " + message);
        // Marks the text so completeRunnable skips history; clearState clears the mark.
        fromCache = true;
        onTextComplete(message, id);


    }


    @Override
    public
    void onTextComplete(final String message, final int id) {
        cancelNotification(id);

        // One pass over non-overlapping pairs: two spaces become one, but three become two.
        currentText = message.replace("  ", " ");
        currentId = id;

        // Repeated completions within the delay restart the wait, so only the last text and id are
        // processed.
        handler.removeCallbacks(completeRunnable);

        // attende 2 secondi prima di notificare il testo completo
        handler.postDelayed(completeRunnable, 2000);
    }

    @Override
    public
    void onTextPartial(int progress,
                       int count,
                       String recognizedText,
                       int id) {
        Log.e(tag, "onTextPartial: " + recognizedText);
        // Progress equal to or past count counts as finished and goes through the same delayed
        // completion.
        final boolean isPartial = progress < count;
        Log.e(tag, "onTextPartial: is partial " + isPartial);
        if (isPartial) {
            transcriptionHelper.showProgress(progress, count, recognizedText, id, null, null);
            return;
        }
        onTextComplete(recognizedText.replace("  ", " "), id);
    }

    @Override
    public
    void onTextDeleted(int id) {
        removeItem(id);
        cancelNotification(id);
        transcriptionHelper.showDeleted(id, null, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(false);
        }
    }

    @Override
    public
    void onTextStopped(int id) {
        transcriptionHelper.showStopped(id, filePath, null, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(false);
        }
    }

    @Override
    public
    void onTextReplay(String text, String text1, int id) {
        if (transcriptionHelper == null) {
            transcriptionHelper = core.getUpdateManager();
        }
        transcriptionHelper.showCompleted(text1, id, filePath, null, null, false, false, this.translateLang);
    }

    @Override
    public
    void onCreate() {
        super.onCreate();
        Log.e(tag, "onCreate: ");
        notifier = new Notifier(this);
        core = ((TranscriberCore) getApplicationContext());
        transcriptionHelper = core.getUpdateManager();
        historyRepository = core.getFileManager();

        // Main-looper handler, so completeRunnable runs on the main thread.
        handler = new Handler(getMainLooper());

        final IntentFilter settingsFilter = new IntentFilter();
        settingsFilter.addAction("ACTION_AUTO_SAVE_HISTORY");
        settingsFilter.addAction("ACTION_TRANSLATE_LANGS");
        // On Android 13 and later the receiver must declare its export flag; not exported means
        // only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(settingsReceiver, settingsFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(settingsReceiver, settingsFilter);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Enters the foreground as soon as the service is created, under id 9999 until a
            // transcription id takes over.
            startForeground(9999, transcriptionHelper.buildForegroundNotification(null, null));
        }
    }

    @Override
    public
    void onDestroy() {
        super.onDestroy();
        AppLogger.log(getClass(), "autoSave - destroyed service");
        unregisterReceiver(settingsReceiver);
        transcriptionHelper = null;
        historyRepository = null;
    }


    @Override
    public
    int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, as on a system restart of a sticky service, carries no action and is only
        // passed to super.
        if (intent == null || intent.getAction() == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        Log.e(tag, "onStartCommand: action " + intent.getAction());
        if (intent.getAction()
                .equals("action_background")) {
            // Missing ids read as -1.
            int id = intent.getIntExtra("extra_id", -1);

            translateLang = intent.getStringExtra("extra_translate");
            // The language is also broadcast, so this service's own SettingsReceiver and any other
            // receiver of ACTION_TRANSLATE_LANGS get the same value.
            Intent translateIntent = new Intent("ACTION_TRANSLATE_LANGS");
            translateIntent.putExtra("translate_lang_broadcast", translateLang);
            sendBroadcast(translateIntent);

            Log.e(tag, "onStartCommand: translate lang " + translateLang);
            autoSave = intent.getBooleanExtra("extra_save", false);
            AppLogger.log(getClass(), "autoSave - started service with value " + autoSave);
            filePath = intent.getStringExtra("extra_path");
            notifier.setOngoing(false);
            notifier.setNotificationId(id);
            notifier.setOngoing(false);
            notifier.setShowProgress(true);
            notifier.setListener(this);
            notifier.setPath(filePath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The foreground notification now uses this transcription's id.
                startForeground(id, transcriptionHelper.buildForegroundNotification("", null));
            }

        } else if (intent.getAction()
                .equals("action_delete")) {
            int id = intent.getIntExtra("extra_id", -1);
            removeItem(id);
            cancelNotification(id);

        } else if (intent.getAction()
                .equals("action_copy")) {
            String text = intent.getStringExtra("extra_message");
            TextActions.copyToClipboard(TranscriptionService.this, text);
            clearState();
        } else if (intent.getAction()
                .equals("action_try")) {

            int id = intent.getIntExtra("extra_id", -1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                startForeground(id, transcriptionHelper.buildForegroundNotification(null, null));
            }

        } else if (intent.getAction()
                .equals("action_delete_when_complete")) {

            int id = intent.getIntExtra("extra_id", -1);
            String pathToDelete = intent.getStringExtra("extra_path_to_delete");

            deletePath(pathToDelete);

            clearState();
            transcriptionHelper.cancel(id);

        } else if (intent.getAction()
                .equals("action_save_to_db")) {
            int id = intent.getIntExtra("extra_id", -1);
            String message = intent.getStringExtra("extra_restore_message");
            String senderName = intent.getStringExtra("extra_sender_name");

            String audioPath = intent.getStringExtra("extra_path_play");

            Bitmap face = null;
            String storedAvatarPath = intent.getStringExtra("extra_sender_face");
            if (storedAvatarPath != null) {
                // The avatar is loaded only when a stored path is given; otherwise the item is
                // saved without a face.
                face = HistoryItem.loadFace(storedAvatarPath);
            }

            HistoryItem historyItem = new HistoryItem(message,
                    senderName,
                    audioPath,
                    face,
                    System.currentTimeMillis());

            historyRepository.save(historyItem);

            transcriptionHelper.cancel(id);

            // insertIntoDB is false because the item was saved just above.
            transcriptionHelper.showCompleted(message, id, audioPath, senderName, face, false, false, translateLang);

            clearState();
        } else if (intent.getAction()
                .equals("action_translate")) {
            int id = intent.getIntExtra("extra_id", -1);
            String message = intent.getStringExtra("extra_message");
            Log.e(tag, "onStartCommand: ACTION_TRANSLATE --> " + message);
            translateLang = intent.getStringExtra("extra_translate");
            if (translateLang == null) {
                // Without an explicit language the device's translation languages are used,
                // starting at index 0.
                translateLang = new DeviceInfo(this).getTranslationLanguages();
            }
            Log.e(tag, "onStartCommand: " + translateLang);

            transcriptionHelper.showTranslation(message, id, translateLang, 0);

            clearState();

        } else if (intent.getAction()
                .equals("action_navigate_before")) {
            int id = intent.getIntExtra("extra_id", -1);
            String message = intent.getStringExtra("extra_message");
            // A missing index reads as -1 and is passed on unchanged.
            int beforeIndex = intent.getIntExtra("extra_index_before", -1);

            Log.e(tag, "onStartCommand: BEFORE INDEX --> " + beforeIndex);

            translateLang = intent.getStringExtra("extra_translate");

            Log.e(tag, "onStartCommand: " + translateLang);

            transcriptionHelper.showTranslation(message, id, translateLang, beforeIndex);

            clearState();

        } else if (intent.getAction()
                .equals("action_navigate_next")) {
            int id = intent.getIntExtra("extra_id", -1);
            String message = intent.getStringExtra("extra_message");
            int nextIndex = intent.getIntExtra("extra_index_next", -1);

            Log.e(tag, "onStartCommand: NEXT INDEX --> " + nextIndex);

            translateLang = intent.getStringExtra("extra_translate");

            Log.e(tag, "onStartCommand: " + translateLang);

            transcriptionHelper.showTranslation(message, id, translateLang, nextIndex);

            clearState();
        } else if (intent.getAction()
                .equals("action_cancel")) {
            int id = intent.getIntExtra("extra_id", -1);
            String message = intent.getStringExtra("extra_message");
            translateLang = intent.getStringExtra("extra_translate");
            transcriptionHelper.showCompleted(message, id, filePath, null, null, false, false, translateLang);
            clearState();
        } else if (intent.getAction()
                .equals("action_translate_execute")) {
            int id = intent.getIntExtra("extra_id", -1);
            // The translating state is shown before the request starts; answers come back through
            // the Translator.Listener methods tagged with this id.
            onTextTranslateStart(id);
            String lang = intent.getStringExtra("extra_code_language");
            String message = intent.getStringExtra("extra_message");
            Translator task = new Translator(lang, new DeviceInfo(this), message);
            task.setRequestId(id);
            task.setListener(this);
            task.start();
            clearState();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private
    void clearState() {
        // fromCache is the only per-transcription state cleared here.
        fromCache = false;
    }

    private
    void deletePath(String pathToDelete) {
        // A null path means there is nothing to delete.
        if (pathToDelete != null) {
            new File(pathToDelete).delete();
        }
    }

    // the transcription of this notification leaves the history
    private
    void removeItem(int id) {
        // Other ids, or no transcription yet, leave history untouched; the entry is matched by its
        // text.
        if (id == currentId && currentText != null) {
            historyRepository.delete(currentText);
        }
    }

    private
    void cancelNotification(int id) {
        transcriptionHelper.cancel(id);
    }

    // the translation server's answers (action_translate_execute)
    @Override
    public
    void onTranscriptionResult(String text, int id) {
        onTextFinal(text, id);
    }

    @Override
    public
    void onNoConnection(int id) {
        // Connection failures, missing responses and timeouts all end as a stopped notification.
        onTextStopped(id);
    }

    @Override
    public
    void onNoResponse(int id) {
        onTextStopped(id);
    }

    @Override
    public
    void onTimeout(int id) {
        onTextStopped(id);
    }

    @Override
    public
    void onTextDone(int id) {
        transcriptionHelper.showResumed(id, filePath, null, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(false);
        }
    }

    @Override
    public void onTextFinal(String text, int id) {
        if (transcriptionHelper == null) {
            transcriptionHelper = core.getUpdateManager();
        }
        // Passes the final flag as true and insertIntoDB as false, unlike the live completion
        // path.
        transcriptionHelper.showCompleted(text, id, filePath, null, null, false, true, translateLang);
    }

    @Override
    public
    void onTextResume(int id) {
        transcriptionHelper.showResumed(id, filePath, null, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(false);
        }
    }

    @Override
    public
    void onTextTranslateStart(int id) {
        transcriptionHelper.showTranslating(id, null, null);
    }

    @Override
    public
    IBinder onBind(Intent intent) {
        return new Binder();
    }

    class SettingsReceiver extends BroadcastReceiver {

        @Override
        public
        void onReceive(final Context context, Intent intent) {
            // Both actions share one filter; each is checked separately, and unknown actions
            // change nothing.
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction()
                    .equals("ACTION_AUTO_SAVE_HISTORY")) {
                autoSave = intent.getBooleanExtra("auto_save_broadcast", false);
                AppLogger.log(getClass(), "autoSave changed");
            }
            if (intent.getAction()
                    .equals("ACTION_TRANSLATE_LANGS")) {
                String langs = intent.getStringExtra("translate_lang_broadcast");
                translateLang = langs;
                AppLogger.log(getClass(), "UPDATE " + langs);
            }
        }
    }
}
