package it.mirko.transcriber.v4.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import ads.NativeAdLoader;
import anim.EnterInterpolator;
import anim.ExitInterpolator;
import audio.AudioLoader;
import base.BaseActivity;
import interstitial.FullscreenAd;
import it.mirko.transcriber.R;
import it.mirko.transcriber.v3.core.TranscriberCore;
import it.mirko.transcriber.v4.services.PlayerService;
import storage.UriFileCopier;
import time.TimeFormat;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import top.oply.opuslib.OpusTool;

public class PlayerActivity2 extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SensorEventListener, AudioLoader.Callback {

    private boolean permissionRequested = true;
    private boolean rationaleVisible = false;
    private boolean permissionDenied = false;
    private PlayerEventReceiver playerReceiver = new PlayerEventReceiver();
    private boolean playing = false;
    private boolean wasPlayingBeforeSeek = false;

    private Sensor proximitySensor;
    private PowerManager pm;
    private PowerManager.WakeLock objWakeLock;
    private TextView positionText;
    private TextView totalText;
    private ImageView toggleIcon;
    private MaterialButton rationaleButton;
    private SeekBar seekBar;
    private Drawable pauseDrawable;
    private Drawable playDrawable;
    private ViewGroup rationaleView;
    private boolean unsupported;
    private ViewGroup notSupportedView;
    private File audioFile;
    private ViewGroup playerContainer;
    private ViewGroup toggleContainer;
    private ProgressBar progressBar;
    private MaterialButtonToggleGroup speedGroup;
    private MaterialButton speedLowButton;
    private MaterialButton speedMidButton;
    private MaterialButton speedHighButton;
    private int wakeLockType = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private SensorManager sensorManager;
    private MaterialButton earButton;

    private IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private HeadsetReceiver headsetReceiver = new HeadsetReceiver();
    private Lock fileLock = new ReentrantLock();
    private boolean proximityEnabled = false;
    private TextView rationaleText;
    private View backgroundView;
    private ViewGroup contentView;
    private float hiddenTranslationY;
    private ViewGroup googlePlayNotice;

    @Override
    public void findViews() {

        adContainer = findViewById(R.id.adContainer);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (null != sensorManager) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        nativeAdContainer = findViewById(R.id.nativeContainer);
        backgroundView = findViewById(R.id.backgroundAlpha);
        contentView = findViewById(android.R.id.content);
        rationaleView = findViewById(R.id.rationaleContent);
        rationaleText = findViewById(R.id.rationaleContentText);
        rationaleButton = findViewById(R.id.rationaleContentButton);
        notSupportedView = findViewById(R.id.notSupported);
        playerContainer = findViewById(R.id.playerContainer);
        seekBar = findViewById(R.id.seekPlayer);
        positionText = findViewById(R.id.positionPlayer);
        totalText = findViewById(R.id.totalPlayer);
        toggleContainer = findViewById(R.id.togglePlayer);
        toggleIcon = findViewById(R.id.togglePlayerIcon);
        playDrawable = ContextCompat.getDrawable(this, R.drawable.ic_play_action);
        pauseDrawable = ContextCompat.getDrawable(this, R.drawable.ic_pause_action);
        progressBar = findViewById(R.id.progress_play);
        speedGroup = findViewById(R.id.speedGroup);
        speedLowButton = findViewById(R.id.speedLow);
        // Locale.US keeps a dot as the decimal separator whatever the device locale is. For
        // example, a low speed of 0.75 shows "0.75X" and the mid button shows "1X".
        speedLowButton.setText(String.format(Locale.US, "%.2fX", settings.getLowSpeed()));
        speedMidButton = findViewById(R.id.speedMid);
        speedMidButton.setText(String.format(Locale.US, "%.0fX", 1f));
        speedHighButton = findViewById(R.id.speedHigh);
        speedHighButton.setText(String.format(Locale.US, "%.2fX", settings.getHighSpeed()));

        earButton = findViewById(R.id.toggleEar);
    }

    long animationDuration = 210L;

    @Override
    public void animateEnter() {

        // The background starts fading in after 2 * 210 = 420 ms and fades over 420 ms. The
        // content slides up over 210 ms, so it is in place before the background darkens.
        backgroundView.animate()
                .setStartDelay(2 * animationDuration)
                .setDuration(2 * animationDuration)
                .alpha(settings.getBackgroundAlpha());

        contentView.animate()
                .setDuration(animationDuration)
                .alpha(1f)
                .translationY(0f)
                .setInterpolator(new EnterInterpolator());
        showRationale();
        log("animate enter");


    }

    @Override
    public void animateExit() {
        log("animate exit");

        // On exit the order is reversed. The background fades out over 420 ms, and only then does
        // the content slide down to hiddenTranslationY over 210 ms.
        backgroundView.animate().setDuration(2 * animationDuration).alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                contentView.animate()
                        .setDuration(animationDuration)
                        .alpha(0f)
                        .translationY(hiddenTranslationY)
                        .setInterpolator(new ExitInterpolator());
            }
        });

    }

    @Override
    public void loadFile(String file, String name, Bitmap bitmap) {
        audioFile = new File(file);

        OpusTool opusTool = new OpusTool();
        // The lock is held only around the native open and close calls. Reading the duration
        // happens outside it.
        fileLock.lock();
        int open = opusTool.openOpusFile(audioFile.getAbsolutePath());
        fileLock.unlock();
        // A return value of 0 from openOpusFile is treated as a failed open. The player is hidden
        // and the not-supported view is shown.
        if (open == 0) {
            playerContainer.setVisibility(View.GONE);
            showNotSupported();
            return;
        }
        long totalDuration = opusTool.getTotalDuration();
        TimeFormat.Formatter totalDurationFormattedTime = new TimeFormat.Formatter();
        // One formatter is used twice: first for 0 to reset the position label, then for the total
        // duration.
        totalDurationFormattedTime.setTime(0);
        positionText.setText(totalDurationFormattedTime.format());
        totalDurationFormattedTime.setTime(totalDuration);
        totalText.setText(totalDurationFormattedTime.format());
        fileLock.lock();
        opusTool.closeOpusFile();
        fileLock.unlock();

        // This path only fills the labels. Playback starts once the toggle is pressed.
        hideRationale();
        beginLayoutTransition();

    }

    @Override
    public void setupViews() {
        proximityEnabled = settings.isProximityEnabled();

        registerReceiver(headsetReceiver, headsetFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("top.oply.oplayer.action.ui_receiver");
        registerReceiver(playerReceiver, filter);


        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        try {
            // The constant is read through reflection. If the lookup or newWakeLock throws, the
            // error is swallowed and objWakeLock stays null. Every later use checks for null
            // before touching it.
            Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");

            wakeLockType = field.getInt(null);     // value is 32

            if (pm != null)
                objWakeLock = pm.newWakeLock(wakeLockType, getLocalClassName());
        } catch (Throwable ignored) {

        }


        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        // 2000 px moves the content below the screen until animateEnter brings translationY back
        // to 0.
        hiddenTranslationY = 2000f;

        float dimension = getResources().getDimension(R.dimen.keyline);

        contentView.setTranslationY(hiddenTranslationY);

        rationaleView.setAlpha(0f);


        rationaleButton.setOnClickListener(this);
        playerContainer.setVisibility(View.GONE);
        notSupportedView.setVisibility(View.GONE);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(false);
        // Placeholders stay until a file is opened or progress events arrive. The seek bar stays
        // disabled until the service reports STARTED or PAUSED.
        positionText.setText("--:--:--");
        totalText.setText("--:--:--");
        toggleContainer.setOnClickListener(this);

        speedGroup.setVisibility(View.VISIBLE);
        speedGroup.check(speedMidButton.getId());

        speedLowButton.setOnClickListener(this);
        speedMidButton.setOnClickListener(this);
        speedHighButton.setOnClickListener(this);

        earButton.setVisibility(isHeadsetConnected() ? View.GONE : View.VISIBLE);

        earButton.setOnClickListener(this);
        googlePlayNotice = findViewById(R.id.notGooglePlay);
        googlePlayNotice.setVisibility(View.GONE);

        MaterialButton findGoogle = findViewById(R.id.action_download_from_google);

        findGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"));
                startActivity(intent);
            }
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> applyInsets(v, insets));
    }

    private WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        // Side and top padding go on the outer view, and bottom navigation-bar padding goes on
        // mainContent. The insets are returned unconsumed, so child views still receive them.
        int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        int left = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
        int right = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right;

        View outer = findViewById(R.id.outer);
        outer.setPadding(left, top, right, 0);


        View mainContent = findViewById(R.id.mainContent);
        mainContent.setPadding(left, 0, right, bottom);

        return insets;
    }

    private void beginLayoutTransition() {
        TransitionManager.beginDelayedTransition(contentView);
    }

    @Override
    public void onNotGooglePlay() {

        unsupported = true;
        earButton.setVisibility(View.GONE);
        googlePlayNotice.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPermissionDenied() {
        log("permission denied");
        permissionRequested = true;
        rationaleVisible = true;
        permissionDenied = true;
    }

    @Override
    public void onPermissionGranted(Uri uri) {
        log("permission granted");
        {
            boolean premium = settings.isPremium();
            boolean requestAd = settings.canShowAds() && !premium;

            if (requestAd) {

                // The shared static field is cleared before showing, so the same fullscreen ad is
                // not shown a second time.
                FullscreenAd fullscreenAd = TranscriberCore.fullscreenAd;
                if (fullscreenAd != null) {
                    // If available, show.
                    TranscriberCore.fullscreenAd = null;
                    fullscreenAd.show(this);
                }

                NativeAdLoader fLoader = new NativeAdLoader(this);

                fLoader.setListener(new NativeAdLoader.Listener() {
                    @Override
                    public void onAdLoaded(NativeAd nativeAd) {
                        if (nativeAd == null) return;

                        fLoader.showAd(nativeAd, adContainer);


                    }
                });

                fLoader.prepare();
                fLoader.load();
            }
        }


        playerContainer.setVisibility(View.VISIBLE);
        // With no uri, AudioLoader supplies the file, and the result arrives through loadFile.
        // With a uri, the content is copied to a local .opus file and played from there.
        if (uri == null) {
            AudioLoader audio = new AudioLoader(this);
            audio.setCallback(this);
            audio.setTimestamp(System.currentTimeMillis());
            audio.load();
            return;
        }


        UriFileCopier uriHelper = new UriFileCopier();

        audioFile = uriHelper.copy(uri, this, ".opus");

        OpusTool opusTool = new OpusTool();
        Log.e(tag, "onPermissionGrantedPost: " + opusTool.nativeGetString());
        fileLock.lock();
        int open = opusTool.openOpusFile(audioFile.getAbsolutePath());
        fileLock.unlock();
        if (open == 0) {
            playerContainer.setVisibility(View.GONE);
            showNotSupported();
            return;
        }
        long totalDuration = opusTool.getTotalDuration();

        TimeFormat.Formatter totalDurationFormattedTime = new TimeFormat.Formatter();
        totalDurationFormattedTime.setTime(0);
        positionText.setText(totalDurationFormattedTime.format());
        totalDurationFormattedTime.setTime(totalDuration);
        totalText.setText(totalDurationFormattedTime.format());
        fileLock.lock();
        opusTool.closeOpusFile();
        fileLock.unlock();

        // Playback starts at 1x, which matches the mid speed button checked in setupViews.
        PlayerService.play(this, audioFile.getAbsolutePath(), 1f);
        hideRationale();
        beginLayoutTransition();
    }

    @Override
    public void onFileNotFound(String msg) {
        finish();
        Toast.makeText(this, "No file found", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onPermissionRationale() {
        log("permission rationale");
        permissionRequested = true;
        rationaleVisible = true;
    }

    @Override
    public void onNoPermission() {
        finish();
        Toast.makeText(this, "No permission", Toast.LENGTH_LONG).show();

    }

    private boolean isHeadsetConnected() {
        // An unsupported file reports a headset as connected. This keeps the ear button hidden on
        // headset events and stops the proximity handler from switching ear mode.
        if (unsupported) return true;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            // Only wired headsets and wired headphones count. Other outputs leave the ear button
            // visible.
            for (AudioDeviceInfo item : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (item.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || item.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
                    return true;
            }
        }
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.v4_activity_play;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rationaleContentButton:
                // After a denial, permissionRequested is reset before retrying. The first request
                // goes through requestPermission.
                if (permissionDenied) {
                    this.permissionRequested = false;
                    retryPermission();
                } else {
                    requestPermission();
                }
                break;
            case R.id.togglePlayer:
                if (audioFile == null) break;
                PlayerService.toggle(this, this.audioFile.getAbsolutePath());
                // The spinner replaces the icon until the service reports STARTED, PAUSED,
                // FINISHED or FAILED. Each of those restores the icon.
                progressBar.setVisibility(View.VISIBLE);
                toggleIcon.setVisibility(View.INVISIBLE);
                break;
            case R.id.speedLow:
                if (audioFile == null) break;
                PlayerService.play(this, this.audioFile.getAbsolutePath(), settings.getLowSpeed());
                speedGroup.check(speedLowButton.getId());
                break;
            case R.id.speedMid:
                if (audioFile == null) break;
                PlayerService.play(this, this.audioFile.getAbsolutePath(), 1f);
                speedGroup.check(speedMidButton.getId());
                break;
            case R.id.speedHigh:
                if (audioFile == null) break;
                PlayerService.play(this, this.audioFile.getAbsolutePath(), settings.getHighSpeed());
                speedGroup.check(speedHighButton.getId());
                break;
            case R.id.toggleEar:
                boolean checked = earButton.isChecked();
                Log.e(tag, "onClick: ear is checked " + checked);
                // The current position is passed as a fraction of the bar, so the service can
                // continue from the same point after switching the output route.
                float playerProgress = (float) seekBar.getProgress() / (float) seekBar.getMax();
                if (audioFile != null)
                    PlayerService.setEarMode(this, checked, this.audioFile.getAbsolutePath(), playerProgress);
                break;
        }

    }

    @Override
    protected void onPause() {
        Log.e(tag, "onPause: ad pause");
        // adReceiver is registered only between onResume and onPause. Each unregister pairs with
        // the register made on resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, new IntentFilter("local_ad"));
        Log.e(tag, "onResume: ad resume");
    }

    private ViewGroup adContainer;
    private ViewGroup nativeAdContainer;
    private final BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("AdsDe", "onReceive: ");
        }


    };

    private void showRationale() {
        // The rationale appears only after a rationale or denial callback has set the flag. After
        // a denial, the text and button switch to the denied strings.
        if (rationaleVisible) {
            rationaleView.setVisibility(View.VISIBLE);
            String denied = getResources().getString(R.string.permission_denied);
            String deniedButton = getResources().getString(R.string.permission_denied_button);

            if (permissionDenied) {
                rationaleText.setText(denied);
                rationaleButton.setText(deniedButton);
            }

            rationaleView.animate().alpha(1f);
            beginLayoutTransition();
        }
    }


    private void hideRationale() {
        if (rationaleVisible) {
            // The rationale fades out over 150 ms. Only after that is it set to GONE, and the
            // layout change is animated.
            rationaleView.animate().setDuration(150).alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rationaleView.setVisibility(View.GONE);
                    beginLayoutTransition();
                }
            });
        }
    }

    public void showNotSupported() {
        log("not supported");
        unsupported = true;
        notSupportedView.setVisibility(View.VISIBLE);
        earButton.setVisibility(View.GONE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These undo the registrations made in setupViews. A held proximity wake lock is released,
        // so it does not outlive the activity.
        unregisterReceiver(playerReceiver);
        sensorManager.unregisterListener(this);
        unregisterReceiver(headsetReceiver);
        if (objWakeLock != null && objWakeLock.isHeld())
            objWakeLock.release();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();

        PlayerService.stop(this);
        // Whatever file audioFile points to is deleted when the activity finishes, including a
        // copy made from a uri.
        if (audioFile != null && audioFile.delete()) {
            log(audioFile.getPath() + " deleted");
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only drags by the user are forwarded. Without this check, the setProgress calls made
            // for PROGRESS events would come back here as seeks. The service receives a fraction
            // of the bar, so progress 50 of max 100 sends 0.5.
            PlayerService.seek(getApplicationContext(), (float) progress / (float) seekBar.getMax());
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // PlayerService.toggle flips the play state, so a pause here must be matched by exactly
        // one resume in onStopTrackingTouch. The remembered flag makes the resume happen only when
        // this method paused playback.
        wasPlayingBeforeSeek = playing;
        if (wasPlayingBeforeSeek)
            PlayerService.toggle(this, audioFile.getAbsolutePath());

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (wasPlayingBeforeSeek)
            PlayerService.toggle(this, audioFile.getAbsolutePath());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {


        // Proximity switching happens only while playing and only when ear mode was not chosen by
        // hand. It also needs no wired headset to be connected (or the unsupported flag to be
        // unset) and the proximity setting to be on.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && playing && !earButton.isChecked() && !isHeadsetConnected() && proximityEnabled) {
            // Readings from -4 to 4 inclusive count as "near". Near switches to ear mode and takes
            // the proximity wake lock with a timeout of 5 * 60 * 1000 = 300000 ms. Any other
            // reading leaves ear mode and releases the lock.
            if (event.values[0] >= -4 && event.values[0] <= 4) {
                //near
                float playerProgress = (float) seekBar.getProgress() / (float) seekBar.getMax();

                PlayerService.setEarMode(this, true, audioFile.getAbsolutePath(), playerProgress);
                if (objWakeLock != null && !objWakeLock.isHeld())
                    objWakeLock.acquire(5 * 60 * 1000);


            } else {
//                far
                float playerProgress = (float) seekBar.getProgress() / (float) seekBar.getMax();

                PlayerService.setEarMode(this, false, audioFile.getAbsolutePath(), playerProgress);
                if (objWakeLock != null && objWakeLock.isHeld())
                    objWakeLock.release();
            }
        }

    }


    @Override
    public void onBackPressed() {
        // Back while playing only stops playback. A second back, once playing is false, closes the
        // screen.
        if (playing) {
            PlayerService.stop(this);
        } else
            super.onBackPressed();

    }

    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The ear button is re-evaluated on every plug and unplug, so it shows only
                // without a wired headset.
                earButton.setVisibility(isHeadsetConnected() ? View.GONE : View.VISIBLE);
            }
        }
    }

    class PlayerEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if (null != extras) {

                int eventType = extras.getInt("EVENT_TYPE", 0);
                switch (eventType) {
                    case PlayerService.PAUSED:
                        // A pause keeps the seek bar enabled, so the position can still be changed
                        // while paused.
                        seekBar.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        toggleIcon.setVisibility(View.VISIBLE);
                        playing = false;
                        toggleIcon.setImageDrawable(playDrawable);
                        break;
                    // Finishing resets the position to 0 and disables the seek bar until playback
                    // starts again.
                    case PlayerService.FINISHED:
                        progressBar.setVisibility(View.GONE);
                        toggleIcon.setVisibility(View.VISIBLE);
                        playing = false;
                        toggleIcon.setImageDrawable(playDrawable);
                        seekBar.setProgress(0);
                        seekBar.setEnabled(false);
                        TimeFormat.Formatter totalDurationFormattedTime = new TimeFormat.Formatter();
                        totalDurationFormattedTime.setTime(0);
                        positionText.setText(totalDurationFormattedTime.format());
                        break;
                    case PlayerService.STARTED:
                        seekBar.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        toggleIcon.setVisibility(View.VISIBLE);
                        playing = true;
                        toggleIcon.setImageDrawable(pauseDrawable);

                        break;
                    case PlayerService.PROGRESS: {
                        long position = extras.getLong("PLAY_PROGRESS_POSITION");
                        long duration = extras.getLong("PLAY_DURATION");
                        TimeFormat.Formatter durationFormattedTime = new TimeFormat.Formatter();
                        durationFormattedTime.setTime(position);
                        positionText.setText(durationFormattedTime.format());
                        durationFormattedTime.setTime(duration);
                        totalText.setText(durationFormattedTime.format());
                        if (duration != 0) {
                            // Position is scaled to a 0–100 value before dividing, and the
                            // multiplication happens in long arithmetic so integer division does
                            // not round to 0. For example, position 30000 and duration 120000 give
                            // 30000 * 100 / 120000 = 25. The duration != 0 check above prevents
                            // division by zero.
                            int progress = (int) (position * 100L / duration);
                            seekBar.setProgress(progress);
                        }
                        break;
                    }
                    case 1012:
                        // nothing to update for this event
                        break;
                    case PlayerService.FAILED:
                        playing = false;
                        if (audioFile.exists())
                            Toast.makeText(PlayerActivity2.this, audioFile.getName() + " cannot be played", Toast.LENGTH_SHORT).show();
                        else {
                            Toast.makeText(PlayerActivity2.this, " file don t exists", Toast.LENGTH_SHORT).show();
                        }


                        progressBar.setVisibility(View.GONE);
                        toggleIcon.setVisibility(View.VISIBLE);
                        playing = false;
                        toggleIcon.setImageDrawable(playDrawable);
                        seekBar.setProgress(0);
                        seekBar.setEnabled(false);
                        TimeFormat.Formatter totalDurationFormattedTime1 = new TimeFormat.Formatter();
                        totalDurationFormattedTime1.setTime(0);
                        positionText.setText(totalDurationFormattedTime1.format());

                        break;
                    default:
                        Log.d(tag, intent.toString() + "Invalid request,discarded");
                        break;
                }
            }
        }
    }
}
