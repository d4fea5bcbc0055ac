package it.mirko.transcriber.v3.activities.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import app.history.HistoryAdapter;
import app.history.SwipeCallback;
import data.FileManager;
import data.HistoryItem;
import it.mirko.transcriber.R;
import it.mirko.transcriber.v3.activities.settings.SettingsActivity2;
import it.mirko.transcriber.v3.core.TranscriberCore;
import updates.UpdateManager;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivity2Test {

    private final TranscriberCore app = (TranscriberCore) RuntimeEnvironment.getApplication();

    /**
     * Started with the launcher intent, as from the home screen. The idle lets work posted to the
     * main looper finish before the list is read.
     */
    private HistoryActivity2 open() {
        ActivityController<HistoryActivity2> controller = Robolectric.buildActivity(HistoryActivity2.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static RecyclerView list(HistoryActivity2 activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Robolectric lays out nothing by itself. Measuring and laying out at 480x2000 makes the
        // RecyclerView bind its rows, so view holders for visible positions are not null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyHistoryShowsItsEmptyState() {
        HistoryActivity2 activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void savedTextsShowNewestFirstAndOpenTheirDetails() {
        Calendar march = Calendar.getInstance();
        march.set(2024, Calendar.MARCH, 5, 14, 30);
        // Forces 24-hour format so the time reads "14:30" and not "2:30 PM".
        android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.System.TIME_12_24, "24");
        FileManager store = app.getFileManager();
        store.save(new HistoryItem("older note", march.getTimeInMillis()));
        // One minute later than the first note, so newest-first puts it at row 0 and the older
        // note at row 1.
        store.save(new HistoryItem("newer note", march.getTimeInMillis() + 60000));

        HistoryActivity2 activity = open();
        RecyclerView list = list(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("newer note", rowText(list, 0, R.id.text));
        assertEquals("05", rowText(list, 1, R.id.day));
        // The short month name relies on the English default locale of the test.
        assertEquals("Mar", rowText(list, 1, R.id.month));
        assertEquals("14:30", rowText(list, 1, R.id.time));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // Details receive the text of the row that was tapped.
        assertEquals("older note", details.getStringExtra(DetailsActivity.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFiltersAndHighlightsTheMatch() {
        // The bread note is newer (2000 ms), so it is row 0; "call me tomorrow" is row 1 until a
        // filter is applied.
        app.getFileManager().save(new HistoryItem("call me tomorrow", 1000));
        app.getFileManager().save(new HistoryItem("buy some bread", 2000));
        HistoryActivity2 activity = open();
        RecyclerView list = list(activity);

        // Android filters on a worker thread and shows the result later on the main one (Robolectric's
        // Filter does both at once): a row tapped in between still opens the row tapped
        ReflectionHelpers.callInstanceMethod(((HistoryAdapter) list.getAdapter()).getFilter(), "performFiltering",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, "BREAD"));
        // Position 1 exists only in the unfiltered list; the filtered result has a single row.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("call me tomorrow", shadowOf(activity).getNextStartedActivity().getStringExtra(DetailsActivity.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((EditText) activity.findViewById(R.id.searchText)).setText("BREAD");
        // The filter started by the text change is published only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Laid out again so the rows of the filtered list are bound.
        list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        CharSequence shown = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text)).getText();
        Spanned spanned = (Spanned) shown;
        TextAppearanceSpan[] spans = spanned.getSpans(0, shown.length(), TextAppearanceSpan.class);
        // The upper-case query matches the stored lower-case word, with exactly one highlight span
        // over it.
        assertEquals(1, spans.length);
        assertEquals("bread", shown.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());

        ((EditText) activity.findViewById(R.id.searchText)).setText("nothing like this");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // With no match, the empty view shows the no-results text, not the empty-history state.
        assertEquals(activity.getString(R.string.history_no_results), ((TextView) activity.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void swipeDeletesFromTheListAndTheStore() {
        app.getFileManager().save(new HistoryItem("keep me", 1000));
        app.getFileManager().save(new HistoryItem("delete me", 2000));
        HistoryActivity2 activity = open();
        RecyclerView list = list(activity);

        // The ItemTouchHelper is the list's first decoration. Its callback is read through the
        // "mCallback" field name inside RecyclerView, so a renamed field breaks this test.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        SwipeCallback swipe = ReflectionHelpers.getField(helper, "mCallback");
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Calls onSwiped directly and skips the gesture; row 0 is "delete me", the newer note.
        swipe.onSwiped(row, ItemTouchHelper.LEFT);
        row.itemView.performClick(); // tapped while it is removed: opens nothing
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The removal from the list and the store completes once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(app.getFileManager().findByText("delete me", null));
        assertNotNull(app.getFileManager().findByText("keep me", null));

        swipe.setSwipeEnabled(false);
        assertFalse(swipe.isItemViewSwipeEnabled());
        swipe.setSwipeEnabled(true);
        assertTrue(swipe.isItemViewSwipeEnabled());
    }

    @Test
    public void detailsShowTheTextCopyShareAndCancelTheirNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 7 is the id passed as EXTRA_ID, so opening the details must cancel exactly this
        // notification.
        notifications.notify(7, new NotificationCompat.Builder(app, UpdateManager.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification).setContentText("hello world").build());
        Intent intent = new Intent(app, DetailsActivity.class)
                .putExtra(DetailsActivity.EXTRA_TEXT, "hello world")
                .putExtra(DetailsActivity.EXTRA_ID, 7);
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();

        assertEquals("hello world", ((TextView) activity.findViewById(R.id.text)).getText().toString());
        assertNull(shadowOf(notifications).getNotification(7));

        shadowOf(activity).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello world", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getAction().equals(Intent.ACTION_SEND));
    }
}
