package updates;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import it.mirko.transcriber.R;

/**
 * The app's notifications.
 */
public class UpdateManager {
    public static final String CHANNEL_ID = "transcriber";
    public static final int UPDATE_ID = 222;

    private final Context context;
    private final NotificationManager notificationManager;

    public UpdateManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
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
}
