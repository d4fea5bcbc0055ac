package updates;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import it.mirko.transcriber.R;
import it.mirko.transcriber.v2.services.TranscriptionService;
import it.mirko.transcriber.v3.activities.history.DetailsActivity;
import language.LanguageMapper;

/**
 * The app's notifications.
 */
public class UpdateManager {
    public static final String CHANNEL_ID = "transcriber";
    public static final int UPDATE_ID = 222;
    /**
     * UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent. IMMUTABLE sets
     * the mutability that Android 12 and later require.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private final Context context;
    private final NotificationManager notificationManager;

    public UpdateManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8. Creating the same channel again for each new
        // UpdateManager leaves its settings as the user changed them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void notifyUpdateAvailable() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, UPDATE_ID, intent, PendingIntent.FLAG_IMMUTABLE);
        notificationManager.notify(UPDATE_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.update_available))
                .setContentText(context.getString(R.string.update_available_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    // The background transcription (TranscriptionService): its notifications, whose actions go back to the service

    public Notification buildForegroundNotification(String text, Bitmap face) {
        // Indeterminate until the first chunk count arrives.
        return builder(context.getString(R.string.bg_transcribing), text, face).setOngoing(true).setProgress(0, 0, true).build();
    }

    public void showProgress(int progress, int total, String text, int id, String sender, Bitmap face) {
        // OnlyAlertOnce lets each chunk update replace the notification without alerting again.
        // Note that setProgress takes the maximum first.
        notificationManager.notify(id, builder(context.getString(R.string.bg_transcribing), text, face)
                .setOngoing(true).setOnlyAlertOnce(true).setProgress(total, progress, false).build());
    }

    // the text with copy, translate (not a translation again), and save (when not saved yet) or delete;
    // a tap opens it in DetailsActivity, which cancels this notification
    public void showCompleted(String text, int id, String path, String sender, Bitmap face,
                              boolean insertIntoDB, boolean translated, String translateLangs) {
        Intent details = new Intent(context, DetailsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(DetailsActivity.EXTRA_TEXT, text)
                .putExtra(DetailsActivity.EXTRA_SENDER, sender)
                .putExtra(DetailsActivity.EXTRA_PATH, path)
                .putExtra(DetailsActivity.EXTRA_ID, id);
        // The content intent and every action share request code id. They stay distinct
        // PendingIntents because they differ in target class or action.
        NotificationCompat.Builder builder = builder(context.getString(translated ? R.string.bg_translation : R.string.bg_completed), text, face)
                .setContentIntent(PendingIntent.getActivity(context, id, details, FLAGS))
                .addAction(R.drawable.ic_copy, context.getString(R.string.a_copy), service("action_copy", id, text));
        if (!translated) {
            builder.addAction(R.drawable.ic_translate, context.getString(R.string.a_translate),
                    service(new Intent("action_translate").putExtra("extra_translate", translateLangs), id, text));
        }
        if (insertIntoDB) {
            // Save carries text, sender and path under its own keys, besides extra_message.
            Intent save = new Intent("action_save_to_db")
                    .putExtra("extra_restore_message", text)
                    .putExtra("extra_sender_name", sender)
                    .putExtra("extra_path_play", path);
            builder.addAction(R.drawable.ic_save, context.getString(R.string.a_save), service(save, id, text));
        } else {
            // Already saved: delete instead of save.
            builder.addAction(R.drawable.ic_close, context.getString(R.string.bg_delete), service("action_delete", id, text));
        }
        notificationManager.notify(id, builder.build());
    }

    // one of the translation languages ("A, B, C") to choose: previous, next, translate; a tap goes back to the text
    public void showTranslation(String text, int id, String translateLangs, int index) {
        // Needs languages separated by exactly ", ".
        String[] languages = translateLangs.split(", ");
        // Wraps any index, including negative ones. With 3 languages, -1 becomes 2 and 3 becomes
        // 0, so previous and next loop round.
        index = (index % languages.length + languages.length) % languages.length;
        // The language list rides on every action, so it reaches the service with whichever one is
        // chosen.
        Intent languageIntent = new Intent().putExtra("extra_translate", translateLangs);
        Intent execute = new Intent("action_translate_execute")
                .putExtra("extra_code_language", new LanguageMapper(context).getCode(languages[index]));
        // Uses the text's notification id, so it replaces that notification in place.
        notificationManager.notify(id, builder(context.getString(R.string.bg_translate_into, languages[index]), text, null)
                .setContentIntent(service(new Intent(languageIntent).setAction("action_cancel"), id, text))
                .addAction(R.drawable.ic_back, context.getString(R.string.bg_previous), service(new Intent(languageIntent)
                        .setAction("action_navigate_before").putExtra("extra_index_before", index - 1), id, text))
                .addAction(R.drawable.ic_play_action, context.getString(R.string.bg_next), service(new Intent(languageIntent)
                        .setAction("action_navigate_next").putExtra("extra_index_next", index + 1), id, text))
                .addAction(R.drawable.ic_translate, context.getString(R.string.a_translate), service(execute, id, text))
                .build());
    }

    public void showTranslating(int id, String sender, Bitmap face) {
        notificationManager.notify(id, builder(context.getString(R.string.bg_translating), null, face)
                .setProgress(0, 0, true).build());
    }

    // the speech or translation server did not answer; delete removes the app's copy of the voice note
    public void showStopped(int id, String path, String sender, Bitmap face) {
        // The path goes with delete, and the null text leaves extra_message null.
        Intent delete = new Intent("action_delete_when_complete").putExtra("extra_path_to_delete", path);
        notificationManager.notify(id, builder(context.getString(R.string.bg_stopped), context.getString(R.string.bg_stopped_text), face)
                .addAction(R.drawable.ic_close, context.getString(R.string.bg_delete), service(delete, id, null))
                .build());
    }

    public void showResumed(int id, String path, String sender, Bitmap face) {
        notificationManager.notify(id, builder(context.getString(R.string.bg_resumed), null, face)
                .setProgress(0, 0, true).build());
    }

    public void showDeleted(int id, String sender, Bitmap face) {
        notificationManager.notify(id, builder(context.getString(R.string.bg_deleted), null, face).setAutoCancel(true).build());
    }

    public void cancel(int id) {
        notificationManager.cancel(id);
    }

    /**
     * face may be null (showTranslation passes null), which gives no large icon.
     */
    private NotificationCompat.Builder builder(String title, String text, Bitmap face) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(face)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
    }

    private PendingIntent service(String action, int id, String text) {
        return service(new Intent(action), id, text);
    }

    private PendingIntent service(Intent intent, int id, String text) {
        // setClass replaces any target. extra_id and extra_message are set on every action,
        // overwriting any caller values under those keys.
        intent.setClass(context, TranscriptionService.class).putExtra("extra_id", id).putExtra("extra_message", text);
        // With request code id and UPDATE_CURRENT, a later PendingIntent for the same id and
        // action replaces the extras of the earlier one.
        return PendingIntent.getService(context, id, intent, FLAGS);
    }
}
