package it.mirko.transcriber.v3.activities.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import it.mirko.transcriber.R;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @Test
    public void pagesMoveByThemselvesAndByHandAndDoneCloses() throws InterruptedException {
        // setup() runs through resume, so the page timer is already running.
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        OnboardingActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // the page timer ticks every 5 s of real time
        Thread.sleep(5500);
        // The tick follows real time, but its page change runs only when the main looper is idled;
        // the 2 s also cover any scheduled scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Checks for any page past the first, because more than one tick may have landed.
        assertTrue(pager.getCurrentItem() > 0);

        // false skips the smooth scroll, so the title is set right after idling.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.a_share), ((TextView) activity.findViewById(R.id.section_title_main)).getText().toString());

        activity.findViewById(R.id.buttonDone).performClick();
        assertTrue(activity.isFinishing());
        // Takes the activity through destroy so it does not stay live into later tests.
        controller.pause().stop().destroy();
    }
}
