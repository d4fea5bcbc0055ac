package it.mirko.transcriber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import it.mirko.transcriber.v3.core.TranscriberCore;
import it.mirko.transcriber.v4.activity.Servers;
import prefs.DeviceInfo;

/**
 * The phone: starts the app the way Android does, under Robolectric. Run it with
 * {@code mvn -q test -Prun -Dopen=launcher|<activity> [-Dshare=note.opus] [-Dtap=id,id=text,item:0,swipe:0,...]}.
 * It starts the stand-in servers on 127.0.0.1, keeps the app's data in target/phone between runs, sends the
 * intent, follows the activities and services that start (screens on a back stack with their lifecycle and
 * results, one running instance per service), taps screens, dialogs and notifications, and prints each screen
 * (texts and a PNG).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Storage.class, shadows = {Phone.Speaker.class, Phone.Foreground.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static final File DATA = new File("target/phone");
    static final File SCREENS = new File("target/screens");

    /** The phone's side of the app process: its storage survives between runs, its network reaches this machine. */
    public static class Storage extends TranscriberCore {
        @Override
        public void onCreate() {
            // Restores the previous run's data before the app's own startup can read it.
            copyTree(DATA, getDataDir());
            try {
                Servers.start(this);
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
            Servers.pointApp(this);
            // Set before super.onCreate, so the app's startup already asks the local server.
            new DeviceInfo(this).setVersionServer("http://127.0.0.1:" + Servers.speechPort + "/version");
            super.onCreate();
        }
    }

    /** The phone's speaker: it plays what the app has written to a track in real time, at the track's speed. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        private long played;
        /**
         * Time counting resumed, or -1 while not playing. Played holds the frames counted before
         * it.
         */
        private long since = -1;

        @Override
        @Implementation
        protected void play() {
            super.play();
            since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void native_pause() {
            played = heard();
            since = -1;
        }

        @Override
        @Implementation
        protected void flush() {
            super.flush();
            // Flushing empties the track, so the count starts over. If playing, it counts again
            // from now.
            played = 0;
            if (since >= 0) since = SystemClock.uptimeMillis();
        }

        @Override
        @Implementation
        public void setPlaybackParams(PlaybackParams params) {
            // Banks the frames heard at the old speed before the new speed applies, so a speed
            // change is not applied retroactively.
            played = heard();
            if (since >= 0) since = SystemClock.uptimeMillis();
            super.setPlaybackParams(params);
        }

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            // The head never passes what was written nor what could have been heard by now.
            return (int) Math.min(super.getPlaybackHeadPosition(), heard());
        }

        private long heard() {
            if (since < 0) return played;
            // Frames heard = frames banked + elapsed ms × sample rate × speed / 1000. Example:
            // 48000 Hz at speed 1.5 for 2000 ms adds 144000.
            return played + (long) ((SystemClock.uptimeMillis() - since) * track.getSampleRate() * getPlaybackParams().getSpeed() / 1000);
        }
    }

    /** A service's foreground notification: a new one takes the place of the one still attached, as Android does. */
    @Implements(Service.class)
    public static class Foreground extends ShadowService {
        @RealObject
        private Service service;

        @Override
        @Implementation
        protected void startForeground(int id, Notification notification) throws Exception {
            // With the same id, super replaces the notification in place. Only a different id
            // leaves an old one to remove.
            if (isLastForegroundNotificationAttached() && getLastForegroundNotificationId() != id) {
                ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getLastForegroundNotificationId());
            }
            super.startForeground(id, notification);
        }
    }

    /** A screen on the back stack: its controller follows it through recreation; it knows who asked for its result. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final Intent intent;
        final int request;
        /**
         * True once stop() was called because a full-screen activity covered it. Close then
         * restarts it, and does not stop it twice.
         */
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent intent, int request) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private int shot;
    private int startId;

    @Test
    public void run() throws Exception {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Makes the store package appear installed for code that looks for it.
        shadowOf(app.getPackageManager()).installPackage(store);
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every requested permission up front, so no permission prompt interrupts a run.
        if (self.requestedPermissions != null) shadowOf(app).grantPermissions(self.requestedPermissions);

        String open = System.getProperty("open", "launcher");
        String share = System.getProperty("share", "");
        Intent intent;
        if (!share.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/ogg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share).getAbsoluteFile()));
            intent.setComponent(new ComponentName(app, open.equals("launcher")
                    ? "it.mirko.transcriber.v4.activity.LaunchPreActivity" : className(open)));
        } else if (open.equals("launcher")) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setComponent(new ComponentName(app, className(open)));
        }
        try {
            start(intent, -1);
            settle();
            show();
            // An empty property splits into one empty entry, which is skipped.
            for (String tap : System.getProperty("tap", "").split(",")) {
                if (tap.isEmpty()) continue;
                System.out.println("-- tap " + tap);
                act(tap);
                settle();
                show();
            }
        } finally {
            // Runs even when a tap fails, so the next run starts from the data this one left.
            copyTree(app.getDataDir(), DATA);
        }
    }

    private static String className(String name) {
        // A leading dot means a class in the app's package: ".Main" becomes
        // "it.mirko.transcriber.Main".
        return name.startsWith(".") ? "it.mirko.transcriber" + name : name;
    }

    /**
     * A service's first start creates it, a later one goes to the running instance's onStartCommand. A screen
     * pauses the one it covers and stops it unless it floats over it as a dialog.
     */
    private void start(Intent intent, int request) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (Service.class.isAssignableFrom(type)) {
            System.out.println("-> service " + type.getSimpleName() + " " + intent.getAction());
            // Destroys services that stopped first, so this start creates a new instance instead
            // of reusing a stopped one.
            stopServices();
            ServiceController<? extends Service> service = services.get(type.getName());
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                services.put(type.getName(), service);
            }
            // Start ids run 1, 2, 3… across all services.
            service.withIntent(intent).startCommand(0, ++startId);
        } else {
            System.out.println("-> screen " + type.getSimpleName());
            Screen covered = screens.peek();
            // Android's order: the covered screen pauses, the new one resumes, then the covered
            // one stops.
            if (covered != null) covered.controller.pause();
            Screen screen = new Screen(Robolectric.buildActivity(type.asSubclass(Activity.class), intent), covered, intent, request);
            screen.controller.setup().windowFocusChanged(true);
            screens.push(screen);
            // A floating (dialog-style) window leaves the screen under it visible, so that screen
            // is only paused.
            if (covered != null && !screen.activity().getWindow().isFloating()) {
                covered.controller.stop();
                covered.stopped = true;
            }
        }
    }

    /** Follows what the app started; an intent for another app is only printed. */
    private void follow() throws Exception {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        for (;;) {
            // The request code comes from the for-result record. When no screen start is left,
            // services are taken.
            ShadowActivity.IntentForResult screen = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult");
            Intent next = screen != null ? shadowOf(app).getNextStartedActivity() : shadowOf(app).getNextStartedService();
            if (next == null) break;
            // Intents without a component or for another package are only printed.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next, screen != null ? screen.requestCode : -1);
            } else {
                System.out.println("-> other app: " + next + " " + next.getExtras());
            }
        }
        stopServices();
        close();
    }

    /** Destroys each service that stopped itself or was stopped; its next start creates a new instance. */
    private void stopServices() {
        List<String> stopped = new ArrayList<>();
        // Collects first, then destroys: removing through the iterator is what keeps the map walk
        // valid.
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(stop.getComponent().getClassName());
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf() || stopped.contains(service.get().getClass().getName())) {
                System.out.println("-> service " + service.get().getClass().getSimpleName() + " destroyed");
                service.destroy();
                it.remove();
            }
        }
    }

    /**
     * Pauses, stops and destroys each finished screen as Android does; its result goes to the screen that started
     * it for one, and the screen under it shows again.
     */
    private void close() {
        // Repeats until no screen on the stack is finishing, since one close can leave another
        // finishing.
        for (Screen gone; (gone = finished()) != null; ) {
            boolean top = gone == screens.peek();
            screens.remove(gone);
            Activity activity = gone.activity();
            // Only the top screen is still resumed. Those below were paused when covered.
            if (top) gone.controller.pause();
            // The result goes only to a screen that asked for one and is still on the stack. It
            // arrives before that screen resumes.
            if (gone.request >= 0 && screens.contains(gone.caller)) {
                shadowOf(gone.caller.activity()).receiveResult(gone.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            Screen back = screens.peek();
            if (top && back != null) {
                if (back.stopped) back.controller.restart();
                back.stopped = false;
                back.controller.resume().windowFocusChanged(true);
            }
            if (!gone.stopped) gone.controller.stop();
            gone.controller.destroy();
            System.out.println("-> closed " + activity.getClass().getSimpleName());
        }
    }

    private Screen finished() {
        // Iterates from the top of the stack down.
        for (Screen screen : screens) {
            if (screen.activity().isFinishing()) return screen;
        }
        return null;
    }

    /**
     * Lets the main looper and the background work run until the screen stops changing and shows no progress; a
     * running clock or counter (its digits) does not hold it.
     */
    private void settle() throws Exception {
        String last = null;
        int still = 0;
        // At most 600 rounds of 100 ms. Settled after 40 rounds in a row (4 s) with the same texts
        // and no spinner.
        for (int i = 0; i < 600 && still < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            // Real time for the app's background threads, which the looper clock does not drive.
            Thread.sleep(100);
            // Masks digits, so "0:01" and "0:02" both read "#:##" and a ticking clock counts as
            // still.
            String now = texts().replaceAll("[0-9]", "#");
            still = now.equals(last) && (screens.isEmpty() || !busy(top().getWindow().getDecorView())) ? still + 1 : 0;
            last = now;
        }
    }

    private static boolean busy(View view) {
        ProgressBar progress = find(view, ProgressBar.class);
        // Only the first shown ProgressBar counts. A determinate one does not hold settling.
        return progress != null && progress.isIndeterminate();
    }

    private Activity top() {
        return screens.peek().activity();
    }

    /** The dialog the top screen shows, if any: it is drawn over the screen and takes the taps. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest dialog first. The stack check guards top().
        for (int i = shown.size() - 1; i >= 0 && !screens.isEmpty(); i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == top()) return shown.get(i);
        }
        return null;
    }

    private String texts() {
        if (screens.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        collect(top().getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("  [dialog]\n");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private List<StatusBarNotification> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return java.util.Arrays.asList(shadowOf(manager).getActiveNotifications());
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden, fully transparent or zero-width-scaled views are skipped with all their
        // children.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0 || view.getScaleX() == 0) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void show() throws IOException {
        System.out.println("== " + (screens.isEmpty() ? "home" : top().getClass().getSimpleName()));
        System.out.print(texts());
        if (ShadowToast.getLatestToast() != null) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        // Clears the toast so each one is printed once.
        ShadowToast.reset();
        for (StatusBarNotification shown : notifications()) {
            Notification n = shown.getNotification();
            System.out.print("  [notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++) System.out.print(" [" + n.actions[i].title + "]");
            System.out.println();
        }
        if (screens.isEmpty()) return;
        Activity activity = top();
        View decor = activity.getWindow().getDecorView();
        // A zero width means the window was never laid out, so there is nothing to draw.
        if (decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the screen.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        SCREENS.mkdirs();
        // Numbered by shot, e.g. "03-Main.png", so the files sort in tap order.
        File png = new File(SCREENS, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A tap: a view or menu id (a dialog's first, its buttons as button1, button2, button3), "id=text" types into a
     * field or moves a slider, "item:N" taps a list row, "swipe:N" swipes it away, "notification:N" taps notification
     * N and "notification:N:Title" its action with that title.
     */
    private void act(String tap) throws Exception {
        // Retries for up to 300 × 100 ms while the app keeps running, since the target may not be
        // there yet.
        for (int i = 0; i < 300; i++) {
            // A limit of 3 keeps colons inside an action title.
            if (tap.startsWith("notification:") ? tapNotification(tap.split(":", 3)) : tapWindow(tap)) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            Thread.sleep(100);
        }
        throw new AssertionError("nothing to tap for " + tap + " on " + (screens.isEmpty() ? "home" : top().getClass().getSimpleName()));
    }

    /** Sends the notification's content intent, or its action's, as Android sends a PendingIntent. */
    private boolean tapNotification(String[] tap) throws Exception {
        int index = Integer.parseInt(tap[1]);
        List<StatusBarNotification> notifications = notifications();
        // A notification not posted yet counts as not tapped, so it is retried.
        if (notifications.size() <= index) return false;
        StatusBarNotification shown = notifications.get(index);
        Notification n = shown.getNotification();
        PendingIntent intent = n.contentIntent;
        for (int a = 0; tap.length > 2 && a < n.actions.length; a++) {
            // With several actions of that title, the last one wins.
            if (n.actions[a].title.toString().equals(tap[2])) intent = n.actions[a].actionIntent;
        }
        if (tap.length > 2 && intent == n.contentIntent) throw new AssertionError("no action " + tap[2]);
        if (intent == null) return true;
        intent.send();
        // Only a content tap auto-cancels. An action tap leaves the notification.
        if (tap.length == 2 && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shown.getTag(), shown.getId());
        }
        return true;
    }

    /** Taps the dialog the top screen shows, else the screen or its menu. */
    private boolean tapWindow(String tap) {
        if (screens.isEmpty()) return false;
        Activity activity = top();
        Dialog dialog = dialog();
        View window = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (tap.startsWith("item:") || tap.startsWith("swipe:")) {
            RecyclerView list = find(window, RecyclerView.class);
            int position = Integer.parseInt(tap.substring(tap.indexOf(':') + 1));
            // Only a bound row has a holder. An off-screen row gives null and the tap is retried.
            RecyclerView.ViewHolder row = list == null ? null : list.findViewHolderForAdapterPosition(position);
            if (row != null && tap.startsWith("item:")) {
                row.itemView.performClick();
            } else if (row != null) {
                ItemTouchHelper helper = find(list);
                ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
                // Calls the swipe callback directly with a right swipe, without a drag gesture.
                callback.onSwiped(row, ItemTouchHelper.RIGHT);
            }
            return row != null;
        }
        String name = tap.split("=")[0];
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // Falls back to platform ids, which is how a dialog's button1..button3 are found.
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        View view = window.findViewById(id);
        if (view != null && view.isShown()) {
            if (view instanceof SeekBar && tap.contains("=")) {
                // fromUser is true so the change listener sees it as the user's. The last flag
                // turns animation off.
                ReflectionHelpers.callInstanceMethod(ProgressBar.class, view, "setProgressInternal",
                        ClassParameter.from(int.class, Integer.parseInt(tap.substring(tap.indexOf('=') + 1))),
                        ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
            } else if (tap.contains("=")) {
                ((EditText) view).setText(tap.substring(tap.indexOf('=') + 1));
            } else {
                view.performClick();
            }
            return true;
        } else if (id != 0 && dialog == null && shadowOf(activity).getOptionsMenu() != null
                && shadowOf(activity).getOptionsMenu().findItem(id) != null) {
            shadowOf(activity).clickMenuItem(id);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first. Returns the first shown match.
        if (type.isInstance(view) && view.isShown()) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ItemTouchHelper find(RecyclerView list) {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            // ItemTouchHelper attaches itself to its list as an item decoration.
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) return (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        throw new AssertionError("the list has no swipe");
    }

    static void copyTree(File from, File to) {
        // A missing source leaves the target as it is.
        if (!from.exists()) return;
        try (java.util.stream.Stream<Path> paths = Files.walk(from.toPath())) {
            List<Path> all = new ArrayList<>();
            paths.forEach(all::add);
            // The walk lists a directory before its contents, so directories exist before files
            // are copied. Files only in the target are kept, and existing ones are overwritten.
            for (Path path : all) {
                Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
