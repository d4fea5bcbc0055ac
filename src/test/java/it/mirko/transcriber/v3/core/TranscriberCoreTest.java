package it.mirko.transcriber.v3.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;

import prefs.DeviceInfo;
import server.StandInServer;
import updates.UpdateManager;

/**
 * Startup of TranscriberCore: it applies the stored theme and posts a notification only for a
 * version newer than the app's own.
 */
@RunWith(RobolectricTestRunner.class)
public class TranscriberCoreTest {

    // a night mode change recreates every screen appcompat knows, those left open by earlier test classes too
    @Before
    public void forgetScreensOfEarlierTests() {
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
    }

    /**
     * The test application is TranscriberCore, so its onCreate can be rerun against a local
     * server.
     */
    private final TranscriberCore app = (TranscriberCore) RuntimeEnvironment.getApplication();

    // starts the app against a version server that knows the given latest version
    private NotificationManager startWithLatest(int version) throws Exception {
        // The last argument, 5, is what TranscriberCore.cap should hold once startup has read the
        // server's answer.
        StandInServer server = new StandInServer(Collections.emptyMap(), version, 5);
        // Port 0 lets the system pick a free port, and the real one is returned.
        int port = server.start(0);
        try {
            new DeviceInfo(app).setVersionServer("http://127.0.0.1:" + port + "/version");
            // 3 marks "not yet answered", and the loop below waits for it to change.
            TranscriberCore.cap = 3;
            app.onCreate();
            // At most 100 rounds of 50 ms, about 5 s, idling the main looper so the answer posted
            // from the network thread can run.
            for (int i = 0; i < 100 && TranscriberCore.cap == 3; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stopped even when startup throws, so no server outlives the test.
            server.stop();
        }
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startAppliesTheStoredThemeAndNotifiesANewerVersion() throws Exception {
        // Stored mode 1 must become MODE_NIGHT_YES, and 0 MODE_NIGHT_NO.
        new DeviceInfo(app).setThemeMode(1);
        // 223 counts as newer than the app's version, and 222 as the current one, which the second
        // test checks.
        NotificationManager notifications = startWithLatest(223);

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(5, TranscriberCore.cap);
        assertNotNull(shadowOf(notifications).getNotification(UpdateManager.UPDATE_ID));
    }

    @Test
    public void theCurrentVersionIsNotAnUpdate() throws Exception {
        new DeviceInfo(app).setThemeMode(0);
        NotificationManager notifications = startWithLatest(222);

        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertNull(shadowOf(notifications).getNotification(UpdateManager.UPDATE_ID));
    }
}
