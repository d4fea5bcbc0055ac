package util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import it.mirko.transcriber.R;

/**
 * Copy a text to the clipboard and share it with other apps.
 */
public class TextActions {

    /**
     * Shows a Toast, so it needs no view. Returns without copying or showing anything when the
     * clipboard service is not available.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        // The app name is the clip's label. Only the text itself is pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same copy, but confirms with a Snackbar attached to the given view instead of a Toast.
     */
    public static void copy(Context context, String text, View anchor) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
        Snackbar.make(anchor, R.string.copied, Snackbar.LENGTH_SHORT).show();
    }

    public static void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
        // Needed when the context is not an Activity: starting an activity from any other context
        // without a new task throws.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
