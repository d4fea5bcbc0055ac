package it.mirko.transcriber.v3.activities.intro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import lib.core.shared.ads.AdsSpaceHelper;

import ads.NativeAdLoader;
import logging.AppLogger;

import it.mirko.transcriber.R;
import it.mirko.transcriber.common.views.InkPageIndicator;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Three-page onboarding that advances itself every 5 seconds through a timer and a broadcast.
 * While swiping it blends the background, status bar and text colours between pages.
 */
public class OnboardingActivity extends AppCompatActivity implements View.OnTouchListener, ViewPager.OnPageChangeListener {

    /**
     * These colour arrays and both id arrays are indexed by page. Each must hold exactly
     * getCount() entries, because onPageScrolled reads position + 1 and position - 1.
     */
    private static String[] backgroundColors = {"#27C7DB", "#efe7de", "#FEE901"};
    private static String[] statusBarColors = {"#00838F", "#795548", "#9E9D24"};
    private static String[] textColors = {"#FFFFFF", "#795548", "#000000"};

    private static int[] descriptionIds = {R.string.intro_slide2_desc, R.string.intro_slide3_desc, R.string.intro_slide4_desc};
    private static int[] titleIds = {R.string.stepper_1, R.string.a_share, R.string.stepper_3};

    private OnboardingPagerAdapter pagerAdapter;

    private ViewPager pager;
    private InkPageIndicator pageIndicator;
    private ViewGroup nativeAdContainer;

    private AdsSpaceHelper adManager;

    private TextView titleView;
    private TextView labelView;
    private ViewGroup mainContent;

    private volatile boolean touchPaused;

    private OnboardingActivity.PageMoveReceiver moveReceiver = new PageMoveReceiver();

    private volatile int nextPage;

    float lastPageOffset = 0f;

    /**
     * Runs on the Timer thread. It only picks the target page and broadcasts it, and the pager is
     * moved on the main thread by PageMoveReceiver. A touch skips exactly one tick. Wrap-around:
     * from page 2, (2 + 1) % 3 = 0.
     */
    private TimerTask pageTask = new TimerTask() {
        @Override
        public void run() {
            if (touchPaused) {
                touchPaused = false;
                return;
            }
            nextPage = (pager.getCurrentItem() + 1) % pagerAdapter.getCount();
            sendBroadcast(new Intent("MOVE_PAGER"));
        }
    };
    private Timer pageTimer = new Timer();

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Offsets during fake drags are not kept. The stored value becomes the start of the next
        // auto-move animation.
        if (!pager.isFakeDragging())
        lastPageOffset = positionOffset;

        int count = pagerAdapter.getCount();

        // The last page has no next page, so colours blend between the previous page and the last
        // one. This needs at least two pages.
        boolean lastPage = position == count - 1;

        int color1 = Color.parseColor(lastPage ? backgroundColors[position - 1] : backgroundColors[position]);
        int color2 = Color.parseColor(lastPage ? backgroundColors[position] : backgroundColors[position + 1]);

        int backgroundColor = ColorUtils.blendARGB(color1, color2, positionOffset);

        // With offset 0 on the last page the blend would return the previous page's colour, so the
        // last page's own colour is set instead.
        if (lastPage && positionOffset == 0) {
            backgroundColor = Color.parseColor(backgroundColors[position]);
        }

        mainContent.setBackgroundColor(backgroundColor);

        int colorBarColor1 = Color.parseColor(lastPage ? statusBarColors[position - 1] : statusBarColors[position]);
        int colorBarColor2 = Color.parseColor(lastPage ? statusBarColors[position] : statusBarColors[position + 1]);
        int colorBarColor = ColorUtils.blendARGB(colorBarColor1, colorBarColor2, positionOffset);

        if (lastPage && positionOffset == 0) {
            colorBarColor = Color.parseColor(statusBarColors[position]);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // From M on, the status bar takes the blended background colour. Older versions use
            // the darker statusBarColors entry.
            window.setStatusBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? backgroundColor : colorBarColor);

        }

        int textColor1 = Color.parseColor(lastPage ? textColors[position - 1] : textColors[position]);
        int textColor2 = Color.parseColor(lastPage ? textColors[position] : textColors[position + 1]);
        int textColor = ColorUtils.blendARGB(textColor1, textColor2, positionOffset);

        if (lastPage && positionOffset == 0) {
            textColor = Color.parseColor(textColors[position]);
        }

        pageIndicator.setSelectedColour(textColor);
        // Unselected dots use alpha 100 of 255, about 39% of the text colour.
        pageIndicator.setUnselectedColour(ColorUtils.setAlphaComponent(textColor, 100));
        titleView.setTextColor(textColor);
        labelView.setTextColor(textColor);

        String title = "";
        String desc = "";

        // Text crossfade: below half the offset the current page's text fades out, and from half
        // on the next page's text fades in. Offset 0.3 shows the current text at alpha 0.7; offset
        // 0.8 shows the next text at 0.8.
        if (positionOffset == 0) {
            title = getResources().getString(titleIds[position]);
            desc = getResources().getString(descriptionIds[position]);

            titleView.setAlpha(1f);
            labelView.setAlpha(1f);
        } else if (positionOffset > 0 && positionOffset < 0.5) {
            title = getResources().getString(titleIds[lastPage ? position + 1 : position]);
            desc = getResources().getString(descriptionIds[lastPage ? position + 1 : position]);

            titleView.setAlpha(lastPage ? positionOffset : 1 - positionOffset);
            labelView.setAlpha(lastPage ? positionOffset : 1 - positionOffset);
        } else {
            title = getResources().getString(titleIds[lastPage ? position : position + 1]);
            desc = getResources().getString(descriptionIds[lastPage ? position : position + 1]);

            titleView.setAlpha(lastPage ? 1 - positionOffset : positionOffset);
            labelView.setAlpha(lastPage ? 1 - positionOffset : positionOffset);
        }

        titleView.setText(title);
        labelView.setText(desc);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public class OnboardingPagerAdapter extends FragmentPagerAdapter {

        OnboardingPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Section numbers are 1-based; the fragment subtracts 1 to index the shared arrays.
            return SectionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    public static class SectionFragment extends Fragment {

        private ObjectAnimator scaleXAnimator, scaleYAnimator;
        private AnimatorSet animatorSet;

        static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        private void startPulseAnimation(View icon) {

            float scale = 1f;
            float targetScale = 1.05f;

            // Nine keyframes give eight equal steps of about 281 ms over the 2250 ms duration. The
            // icon rests for four steps, then pulses to 1.05 twice, and the cycle repeats forever.
            float[] keyFrameValues = new float[]{scale, scale, scale, scale, scale, targetScale, scale, targetScale, scale};

            scaleXAnimator = ObjectAnimator.ofFloat(icon, "scaleX", keyFrameValues);
            scaleYAnimator = ObjectAnimator.ofFloat(icon, "scaleY", keyFrameValues);

            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);

            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);

            animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
            animatorSet.setDuration(2250);
            animatorSet.start();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);

            TextView textView = rootView.findViewById(R.id.section_title);
            TextView labelView = rootView.findViewById(R.id.section_label);

            if (getArguments() != null) {
                int titleId = getArguments().getInt("section_number") - 1;
                String title = getResources().getString(titleIds[titleId]);
                String desc = getResources().getString(descriptionIds[titleId]);

                labelView.setText(desc);
                textView.setText(title);

                labelView.setTextColor(Color.parseColor(textColors[getArguments().getInt("section_number") - 1]));
                textView.setTextColor(Color.parseColor(textColors[getArguments().getInt("section_number") - 1]));
            }

            ViewGroup viewGroup = rootView.findViewById(R.id.section_bg);
            // A transparent background lets the activity's blended mainContent colour show
            // through.
            viewGroup.setBackgroundColor(Color.TRANSPARENT);

            ViewGroup intro0layout = rootView.findViewById(R.id.intro0);
            ViewGroup intro1layout = rootView.findViewById(R.id.intro1);
            ViewGroup intro2layout = rootView.findViewById(R.id.intro2);

            int layoutId = getArguments().getInt("section_number") - 1;

            switch (layoutId) {
                case 0:
                    intro0layout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    intro1layout.setVisibility(View.VISIBLE);
                    break;
                case 2:

                    Random random = new Random();

                    intro2layout.setVisibility(View.VISIBLE);

                    LinearLayout container1 = (LinearLayout) intro2layout.getChildAt(0);

                    for (int i = 0; i < container1.getChildCount(); i++) {
                        LinearLayout container2 = (LinearLayout) container1.getChildAt(i);

                        for (int j = 0; j < container2.getChildCount(); j++) {
                            View view = ((FrameLayout) container2.getChildAt(j)).getChildAt(0);

                            if (view instanceof ImageView) {
                                startPulseAnimation(view);
                            } else
                                view.setAlpha(Math.min(0.4f, Math.max(0.07f, random.nextFloat())));
                        }
                    }
                    break;
            }

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            if (getArguments() == null)
                return;

            int i = getArguments().getInt("section_number") - 1;

            // Only section index 2 creates the animators in onCreateView. Cancelling stops their
            // infinite repeat once the view is gone, and the fields are cleared for the next
            // creation.
            if (i == 2) {

                int num = getArguments().getInt("section_number") - 1;
                AppLogger.log(OnboardingActivity.class, "destroy " + num);

                scaleXAnimator.cancel();
                scaleYAnimator.cancel();
                animatorSet.cancel();

                scaleXAnimator = null;
                scaleYAnimator = null;
                animatorSet = null;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();

            if (getArguments() == null)
                return;

            int i = getArguments().getInt("section_number") - 1;

            if (i == 2) {
                int num = getArguments().getInt("section_number") - 1;
                AppLogger.log(OnboardingActivity.class, "detached " + num);

            }
        }
    }

    class PageMoveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("MOVE_PAGER")) {

                long toFirst = 300;
                long toNext = 210;

                // Wrapping back to the first page gets a longer 300 ms and a positive drag, toward
                // earlier pages. Advancing uses 210 ms and a negative drag.
                long animTime = nextPage == 0 ? toFirst : toNext;

                float finalDragOffset = nextPage == 0 ? 200f : -80f;

                // Each update passes the animated value itself to fakeDragBy, not a delta. The
                // total drag is the sum over all frames, not the final value.
                ValueAnimator repeat = ObjectAnimator.ofFloat(lastPageOffset, finalDragOffset);
                repeat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        if (pager.isFakeDragging()) {

                            try {
                                pager.fakeDragBy(value);
                            } catch (IndexOutOfBoundsException e) {
                            }

                        }
                    }
                });
                repeat.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        if (pager.isFakeDragging()) {
                            pager.endFakeDrag();
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // The drag is opened when the animation starts and closed in
                        // onAnimationEnd. This keeps each frame's fakeDragBy inside one fake drag.
                        if (!pager.isFakeDragging()) {
                            pager.beginFakeDrag();
                        }
                    }
                });
                repeat.setDuration(animTime);
                repeat.start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_onboarding);

        nativeAdContainer = findViewById(R.id.nativeContainer);

        adManager = new AdsSpaceHelper(this, AdsSpaceHelper.AdsSpaceType.SPACE_ONBOARDING);

        NativeAdLoader nativeAdManager = new NativeAdLoader(this, adManager, nativeAdContainer);
        nativeAdManager.setEnabled(true);
        nativeAdManager.load();

        pagerAdapter = new OnboardingActivity.OnboardingPagerAdapter(getSupportFragmentManager());

        titleView = findViewById(R.id.section_title_main);
        labelView = findViewById(R.id.section_label_main);
        pageIndicator = findViewById(R.id.ink);
        ViewGroup timerCanceller = findViewById(R.id.timerCanceller);
        mainContent = findViewById(R.id.main_content);

        pager = findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);
        // A limit equal to the page count keeps every page created while swiping.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.addOnPageChangeListener(this);
        pageIndicator.setViewPager(pager);

        // Registered before the timer starts, so the first broadcast has a receiver. It is
        // unregistered in onDestroy.
        registerReceiver(moveReceiver, new IntentFilter("MOVE_PAGER"));

        // First tick after 5000 ms, then every 5000 ms at a fixed rate.
        pageTimer.scheduleAtFixedRate(pageTask, 5000, 5000);

        timerCanceller.setOnTouchListener(this);

        Button finish = findViewById(R.id.buttonDone);

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnboarding();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the timer first stops any further broadcasts before the receiver is removed.
        // A cancelled Timer cannot be rescheduled.
        pageTimer.cancel();
        pageTimer = null;

        unregisterReceiver(moveReceiver);

        adManager.pause();
        adManager.destroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Returning false leaves the event unconsumed, so the normal touch handling still runs.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // skip the next automatic page change while the user interacts
                touchPaused = true;
                break;
            case MotionEvent.ACTION_UP:
                view.performClick();
                break;
        }

        return false;
    }

    public void finishOnboarding() {
        // Finishing goes through normal back handling rather than calling finish() directly.
        onBackPressed();
    }
}
