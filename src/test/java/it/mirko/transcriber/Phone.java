package it.mirko.transcriber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
import java.util.List;

import it.mirko.transcriber.v3.core.TranscriberCore;
import it.mirko.transcriber.v4.activity.Servers;
import prefs.DeviceInfo;

/**
 * The phone: starts the app the way Android does, under Robolectric. Run it with
 * {@code mvn -q test -Prun -Dopen=launcher|<activity> [-Dshare=note.opus] [-Dtap=id,id=text,item:0,swipe:0,...]}.
 * It starts the stand-in servers on 127.0.0.1, keeps the app's data in target/phone between runs, sends the
 * intent, follows the activities and services that start, taps and prints each screen (texts and a PNG).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Storage.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static final File DATA = new File("target/phone");
    static final File SCREENS = new File("target/screens");

    /** The phone's side of the app process: its storage survives between runs, its network reaches this machine. */
    public static class Storage extends TranscriberCore {
        @Override
        public void onCreate() {
            copyTree(DATA, getDataDir());
            try {
                Servers.start(this);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Servers.pointApp(this);
            new DeviceInfo(this).setVersionServer("http://127.0.0.1:" + Servers.speechPort + "/version");
            super.onCreate();
        }
    }

    private final Deque<Activity> screens = new ArrayDeque<>();
    private Application app;
    private int shot;

    @Test
    public void run() throws Exception {
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 4096);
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
        start(intent);
        settle();
        show();
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) continue;
            System.out.println("-- tap " + tap);
            act(tap);
            settle();
            show();
        }
        copyTree(app.getDataDir(), DATA);
    }

    private static String className(String name) {
        return name.startsWith(".") ? "it.mirko.transcriber" + name : name;
    }

    private void start(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (Service.class.isAssignableFrom(type)) {
            System.out.println("-> service " + type.getSimpleName() + " " + intent.getAction());
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else {
            System.out.println("-> screen " + type.getSimpleName());
            screens.push(Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().windowFocusChanged(true).get());
        }
    }

    /** Follows what the app started; an intent for another app is only printed. */
    private void follow() throws Exception {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null
                || (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
            } else {
                System.out.println("-> other app: " + next + " " + next.getExtras());
            }
        }
        while (screens.size() > 1 && (screens.peek().isFinishing() || screens.peek().isDestroyed())) screens.pop();
    }

    /** Lets the main looper and the background work run until the screen stops changing and shows no progress. */
    private void settle() throws Exception {
        String last = null;
        int still = 0;
        for (int i = 0; i < 600 && still < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            Thread.sleep(100);
            String now = texts();
            still = now.equals(last) && !busy(screens.peek().getWindow().getDecorView()) ? still + 1 : 0;
            last = now;
        }
    }

    private static boolean busy(View view) {
        ProgressBar progress = find(view, ProgressBar.class);
        return progress != null && progress.isIndeterminate();
    }

    private String texts() {
        StringBuilder out = new StringBuilder();
        collect(screens.peek().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0 || view.getScaleX() == 0) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void show() throws IOException {
        Activity activity = screens.peek();
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.print(texts());
        if (ShadowToast.getLatestToast() != null) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("  [notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File png = new File(SCREENS, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A tap: a view or menu id, "id=text" types into a field, "item:N" taps a list row, "swipe:N" swipes it away. */
    private void act(String tap) throws Exception {
        String name = tap.split("[=:]")[0];
        for (int i = 0; i < 300; i++) {
            Activity activity = screens.peek();
            if (tap.startsWith("item:") || tap.startsWith("swipe:")) {
                RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
                int position = Integer.parseInt(tap.substring(tap.indexOf(':') + 1));
                RecyclerView.ViewHolder row = list == null ? null : list.findViewHolderForAdapterPosition(position);
                if (row != null && tap.startsWith("item:")) {
                    row.itemView.performClick();
                    return;
                } else if (row != null) {
                    ItemTouchHelper helper = find(list);
                    ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
                    callback.onSwiped(row, ItemTouchHelper.RIGHT);
                    return;
                }
            } else {
                int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
                View view = activity.findViewById(id);
                if (view != null && view.isShown()) {
                    if (tap.contains("=")) {
                        ((EditText) view).setText(tap.substring(tap.indexOf('=') + 1));
                    } else {
                        view.performClick();
                    }
                    return;
                } else if (id != 0 && shadowOf(activity).getOptionsMenu() != null
                        && shadowOf(activity).getOptionsMenu().findItem(id) != null) {
                    shadowOf(activity).clickMenuItem(id);
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            Thread.sleep(100);
        }
        throw new AssertionError("nothing to tap for " + tap + " on " + screens.peek().getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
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
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) return (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        throw new AssertionError("the list has no swipe");
    }

    static void copyTree(File from, File to) {
        if (!from.exists()) return;
        try (java.util.stream.Stream<Path> paths = Files.walk(from.toPath())) {
            List<Path> all = new ArrayList<>();
            paths.forEach(all::add);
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
