package it.mirko.transcriber.v4.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ads.NativeAdLoader;
import network.ConnectionMonitor;
import anim.EnterInterpolator;
import anim.ExitInterpolator;
import prefs.DeviceInfo;
import status.ConnectionResult;
import storage.FileCleaner;
import store.GooglePlayCheck;
import tasks.TaskRunner;

import it.mirko.transcriber.R;
import it.mirko.transcriber.v3.activities.history.HistoryActivity2;

import java.util.concurrent.Callable;

public class PreActivity2 extends AppCompatActivity implements NativeAdLoader.Listener, ConnectionMonitor.Listener {

    private final BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("AdsDe", "onReceive: ");
            if ("local_ad".equals(intent.getAction())) {
                Log.e("PreActivity", "onReceive: show ad");
                showAd();
            }
            if ("local_not_ad".equals(intent.getAction())) {
                Log.e("PreActivity", "onReceive: NOT show ad");
                showPickWithoutAd();
            }
        }
    };

    private LinearProgressIndicator loadingIndicator;
    private TextView statusText;
    private ViewGroup connectionStatus;
    private ViewGroup nativeContainer;
    private NativeAdLoader adManager;
    private ConnectionMonitor sessionTracker;
    long animDuration = 210;
    private boolean animateEnter = true;
    private RadioGroup checkGroup;
    private MaterialButton okButton;
    private ViewGroup statusContent;
    private ViewGroup pickContent;
    private ViewGroup infoPanel;
    private boolean pickRevealed;

    private Uri getStreamUri(Intent intent) {
        // Returns null when the intent carries no stream extra; that null is forwarded as is.
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Override
    public void finish() {
        // Passing 0, 0 turns off the system transition; the slide-down below replaces it, and the
        // activity really closes only when that animation ends.
        overridePendingTransition(0, 0);

        View mainContent = findViewById(android.R.id.content);
        mainContent.animate()
                .translationY(2000)
                .setDuration(animDuration)
                .setInterpolator(new ExitInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        PreActivity2.super.finish();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate so the system enter animation is suppressed in favour of
        // the slide-up below.
        overridePendingTransition(0, 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre);

        // Closes an open history screen so it does not stay behind this one.
        if (HistoryActivity2.getInstance() != null) {
            HistoryActivity2.getInstance().finish();
        }

        loadingIndicator = findViewById(R.id.loadingIndicator);
        statusText = findViewById(R.id.statusContentText);
        connectionStatus = findViewById(R.id.connectionStatus);
        nativeContainer = findViewById(R.id.nativeContainer);
        okButton = findViewById(R.id.okButton);
        checkGroup = findViewById(R.id.checkGroup);

        statusContent = findViewById(R.id.statusContent);
        pickContent = findViewById(R.id.pickContent);
        infoPanel = findViewById(R.id.infoUser);

        adManager = new NativeAdLoader(this);
        adManager.setListener(this);

        ViewGroup content = findViewById(android.R.id.content);
        // Content starts 2000 px below its resting place and slides up over animDuration (210 ms).
        content.setTranslationY(2000);
        content
                .animate()
                .translationY(0)
                .setDuration(animDuration)
                .setInterpolator(new EnterInterpolator());

        Log.e("PreActivity", "onCreate: ");

        Uri uri = getStreamUri(getIntent());

        Log.e("PreActivity", "uri: " + uri);

        // a saved default mode skips the chooser
        DeviceInfo deviceInfo = new DeviceInfo(this);
        if (deviceInfo.getDefaultMode() != 0) {
            // super.finish() skips the slide-out animation in finish(), so the forwarding happens
            // without a visible exit.
            super.finish();

            Class<?> activity;
            // Mode 2 opens the player; any other non-zero mode opens the transcriber.
            if (deviceInfo.getDefaultMode() == 2) {
                activity = PlayerActivity2.class;
            } else {
                activity = TranscriberActivity2.class;
            }
            Intent intent = new Intent(this, activity);
            // The forwarded intent keeps the original action, MIME type and stream URI, so the
            // target receives the shared content as if it had been sent directly.
            intent.setAction(getIntent().getAction());
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setType(getIntent().getType());
            startActivity(intent);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                findViewById(android.R.id.content).animate()
                        .translationY(2000)
                        .alpha(0)
                        .setDuration(animDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                // This is the overridden finish(), so this screen slides out over
                                // another animDuration before it actually closes, while the next
                                // activity is started right away.
                                finish();

                                // Any selection other than checkTranscribe, including no selection
                                // at all (-1), opens the player.
                                Intent intent = new Intent(PreActivity2.this, checkGroup.getCheckedRadioButtonId() == R.id.checkTranscribe ? TranscriberActivity2.class : PlayerActivity2.class);
                                intent.setAction(getIntent().getAction());
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.setType(getIntent().getType());
                                startActivity(intent);
                            }
                        });

            }
        });

        sessionTracker = new ConnectionMonitor(this, this);

        findViewById(android.R.id.content).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Content is laid out behind the system bars, so mainContent is padded only on the sides
        // and bottom; the insets are returned so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, windowInsets) -> {
            int top = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            int bottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            int left = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
            int right = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).right;

            findViewById(R.id.mainContent).setPadding(left, 0, right, bottom);

            return windowInsets;
        });

    }

    private void openPlayStore(View view) {
        startActivity(new Intent("android.intent.action.VIEW",
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.trimmer")));
    }

    private void showNativeAd(NativeAd nativeAd) {
        // A null ad leaves the placeholder in place.
        if (nativeAd == null) {
            return;
        }

        // A loaded ad replaces the placeholder instead of being added next to it.
        nativeContainer.removeAllViews();
        adManager.bindAd(nativeAd, nativeContainer);
    }

    private void showAd() {

        // The placeholder is added only into an empty container, so repeated calls from onResume
        // or the broadcast do not stack placeholders.
        if (nativeContainer.getChildCount() == 0) {

            View adPlaceholder = LayoutInflater.from(this).inflate(R.layout.ad_placeholder_onboarding, nativeContainer, false);
            adPlaceholder.setOnClickListener(v -> openPlayStore(v));
            nativeContainer.addView(adPlaceholder);
            TransitionManager.beginDelayedTransition(nativeContainer);
        }

        // The loader is reset before every load so a new listener and request replace any earlier
        // one.
        adManager.reset();
        adManager.setOnAdLoadedListener(nativeAd -> showNativeAd(nativeAd));
        adManager.loadAd();
    }

    private void showPickWithoutAd() {
        TaskRunner fileDeleter = new TaskRunner();
        fileDeleter.runAsync(new Callable<Object>() {
            @Override
            public Object call() {
                Log.e("PreActivity", "File: start delete all");
                new FileCleaner().deleteAll();
                return null;
            }
        }, new TaskRunner.Callback<Object>() {
            @Override
            public void onResult(Object result) {
                Log.e("PreActivity", "File: end delete all");
                // runOnUiThread keeps the view changes on the main thread whichever thread
                // delivers the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusContent.setVisibility(View.GONE);
                        pickContent.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    private void revealPickAndInfo() {
        // pickRevealed is set only on the UI thread after cleanup finishes, so it blocks later
        // calls but not ones made while a cleanup is still running.
        if (pickRevealed) {
            return;
        }

        TaskRunner fileDeleter = new TaskRunner();
        fileDeleter.runAsync(new Callable<Object>() {
            @Override
            public Object call() {
                Log.e("PreActivity", "File: start delete all");
                new FileCleaner().deleteAll();
                return null;
            }
        }, new TaskRunner.Callback<Object>() {
            @Override
            public void onResult(Object result) {
                Log.e("PreActivity", "File: end delete all");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Setting the flag here means connection callbacks that arrive after the
                        // reveal do nothing.
                        pickRevealed = true;
                        Log.e("PreActivity", "revealPickAndInfo: ");

                        TransitionManager.beginDelayedTransition(findViewById(R.id.mainContent));
                        statusContent.setVisibility(View.GONE);

                        pickContent.setVisibility(View.VISIBLE);
                        infoPanel.setVisibility(View.VISIBLE);
                        // The panel starts invisible and fades in after 300 ms, once the layout
                        // transition has begun moving things.
                        infoPanel.setAlpha(0);
                        infoPanel.animate()
                                .setStartDelay(300)
                                .alpha(1);
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the receiver and the monitor run only while this screen is in the
        // foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);

        sessionTracker.stop();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        // "local_ad" starts the ad flow and "local_not_ad" shows the chooser without one.
        intentFilter.addAction("local_ad");
        intentFilter.addAction("local_not_ad");
        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, intentFilter);

        sessionTracker.start();

        if (!GooglePlayCheck.isAvailable(this)) {
            //show google play not installed
            statusContent.setVisibility(View.GONE);

            findViewById(R.id.notGooglePlay).setVisibility(View.VISIBLE);
            findViewById(R.id.action_download_from_google).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.transcriber")));
                    // Closes this screen after handing off to the store listing.
                    finish();
                }
            });

            TransitionManager.beginDelayedTransition((ViewGroup) getWindow().getDecorView());
        } else {

            DeviceInfo deviceInfo = new DeviceInfo(this);
            // Ads are shown only to an initialized, non-ad-free device; everyone else goes
            // straight to the chooser.
            boolean showAd = deviceInfo.isInitialized() && !deviceInfo.isAdFree();

            Log.e("PreActivity", "onCreate: app initialized, show ads = " + showAd);

            if (showAd) {
                showAd();
            } else {
                showPickWithoutAd();
            }
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnecting) {
        // Skipped when Play services are missing, because onResume has already replaced the status
        // area with the not-available notice.
        if (GooglePlayCheck.isAvailable(this)) {

            // While connecting, the status view shrinks to 0 and the progress bar grows to full
            // width (1 - 0 = 1); otherwise the status view shows at 1 and the bar collapses to 0.
            float scale = (isConnecting ? 0.f : 1.f);

            connectionStatus.animate()
                    .setDuration(210)
                    .scaleX(scale)
                    .scaleY(scale)
                    .setInterpolator(new EnterInterpolator());

            statusText.setText(getString(isConnecting ? R.string.a_connection_in_progress : R.string.a_no_connection));
            loadingIndicator.animate()
                    .setDuration(210)
                    .scaleX(1.f - scale)
                    .setInterpolator(new EnterInterpolator());
        }
    }

    @Override
    public void onConnected(ConnectionResult event) {
        revealPickAndInfo();
    }
}
