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
import android.os.Build;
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

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ads.NativeAdLoader;
import storage.UriFileCopier;
import audio.AudioLoader;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import it.mirko.transcriber.R;
import base.BaseActivity;
import it.mirko.transcriber.v4.services.PlayerService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import time.TimeFormat;
import top.oply.opuslib.OpusTool;

/**
 * Plays one Opus file through PlayerService and mirrors the service's state from its broadcasts.
 * While playing, it uses the proximity sensor to switch between speaker and ear mode.
 */
public class PlayerActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SensorEventListener, AudioLoader.PermissionCallback {

    private boolean requestPermission = true;

    private boolean showRationale = false;
    private boolean permissionDenied = false;

    private Drawable pauseDrawable, playDrawable;


    private PlaybackEventReceiver playbackReceiver = new PlaybackEventReceiver();
    private boolean playing = false;
    private boolean wasPlayingBeforeSeek = false;

    private ViewGroup adContainer, rationaleContainer;
    private ViewGroup nativeAdContainer;

    private SensorManager sensorManager;
    /**
     * This default is overwritten in setupViews by reading the same constant through reflection.
     */
    private int wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private Sensor proximitySensor;
    private PowerManager.WakeLock proximityWakeLock;
    private PowerManager powerManager;

    /**
     * When true, isHeadsetConnected always reports true. That hides the ear toggle and stops
     * proximity switching. Only showNotGooglePlay and onNotSupported set it.
     */
    private boolean headsetOverride;
    private IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private HeadsetPlugReceiver headsetReceiver = new HeadsetPlugReceiver();

    private TextView rationaleText;
    private MaterialButton rationaleButton;

    private ViewGroup playerContainer;
    private SeekBar playerSeekBar;
    private TextView positionText, totalText;
    private ViewGroup playToggle;
    private ImageView playIcon;
    private ProgressBar playProgress;

    /**
     * Every openOpusFile and closeOpusFile call in this class is made while holding this lock.
     */
    private Lock fileLock = new ReentrantLock();

    private MaterialButtonToggleGroup speedGroup;
    private MaterialButton lowSpeedButton, midSpeedButton, highSpeedButton;
    private MaterialButton earToggleButton;
    private float translationOffset;
    private ViewGroup notSupportedView;
    private ViewGroup notGooglePlayView;
    private View backgroundAlphaView;
    private CardView contentCard;
    private boolean proximityEnabled = false;
    private NativeAdLoader adController;


    private File audioFile = null;


    @Override
    public int getLayoutId() {
        return R.layout.v4_activity_play;
    }


    private void animateContentChange() {
        TransitionManager.beginDelayedTransition(contentCard);
    }

    /**
     * Does nothing unless a permission callback set showRationale. Visibility goes to GONE only
     * after the fade ends, so the layout change is animated as a separate step.
     */
    private void hideRationale() {
        if (showRationale)
            rationaleContainer.animate().setDuration(150).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rationaleContainer.setVisibility(View.GONE);
                    animateContentChange();
                }
            });
    }


    /**
     * Below API 23 this returns false unless the override is set. Only wired headsets and wired
     * headphones count; any other output device does not.
     */
    private boolean isHeadsetConnected() {
        if (headsetOverride)
            return true;


        boolean headsetConnected = false;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null) {
            final AudioDeviceInfo[] devices;
            devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();

                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    headsetConnected = true;
                    break;
                }

            }
        }

        return headsetConnected;

    }

    private void showRationaleView() {

        if (!showRationale)
            return;


        // The message and button text are replaced only after a denial. For a plain rationale the
        // layout's own text stays.
        rationaleContainer.setVisibility(View.VISIBLE);
        String rationaleMessage = getResources().getString(R.string.permission_denied);
        String rationaleButtonString = getResources().getString(R.string.permission_denied_button);
        if (permissionDenied) {
            rationaleText.setText(rationaleMessage);
            rationaleButton.setText(rationaleButtonString);
        }


        // setupViews starts this container at alpha 0, so this is the fade-in.
        rationaleContainer.animate().alpha(1.0f);

        animateContentChange();

    }


    @Override
    public void showNotGooglePlay() {
        headsetOverride = true;
        earToggleButton.setVisibility(View.GONE);
        notGooglePlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPermissionDenied() {
        logEvent("permission denied");
        requestPermission = true;
        showRationale = true;
        permissionDenied = true;
    }

    @Override
    public void onPermissionGranted(Uri uri) {
        logEvent("permission granted");
        playerContainer.setVisibility(View.VISIBLE);

        // With no shared URI, AudioLoader finds the file itself and reports back through this
        // activity's callbacks (onFileReady or onFileNotFound).
        if (uri == null) {
            AudioLoader audioLoader = new AudioLoader(this);
            audioLoader.setCallback(this);
            audioLoader.setTimestamp(System.currentTimeMillis());
            audioLoader.load();
            return;
        }

        // The shared content is copied to a local file with a .opus suffix. finish() deletes
        // whatever audioFile points to.
        audioFile = new UriFileCopier().copy(uri, this, ".opus");


        OpusTool opusTool = new OpusTool();

        Log.e(TAG, "onPermissionGrantedPost: " + opusTool.nativeGetString());

        // The file is opened here only to read its total duration. It is closed again before the
        // service is asked to play it.
        fileLock.lock();
        opusTool.openOpusFile(audioFile.getAbsolutePath());
        fileLock.unlock();
        long duration = opusTool.getTotalDuration();

        TimeFormat.Formatter formatter = new TimeFormat.Formatter();

        formatter.setTime(0);
        positionText.setText(formatter.format());
        formatter.setTime(duration);
        totalText.setText(formatter.format());


        fileLock.lock();
        opusTool.closeOpusFile();
        fileLock.unlock();


        // Starts at rate 1.0, which matches the mid-speed button checked in setupViews.
        PlayerService.play(this, audioFile.getAbsolutePath(), 1.0f);

        hideRationale();
        animateContentChange();

    }

    @Override
    public void onPermissionRationale() {
        logEvent("permission rationale");
        requestPermission = true;
        showRationale = true;
    }


    /**
     * Stops the service before deleting audioFile. This applies to a file set by onFileReady as
     * well as to the copy.
     */
    @Override
    public void finish() {
        super.finish();
        PlayerService.stop(this);
        if (audioFile != null && audioFile.delete()) {
            logEvent(audioFile.getPath() + " deleted");
        }
    }


    @Override
    public void onFileReady(String path, String fileName, Bitmap thumb) {


        audioFile = new File(path);
        OpusTool opusTool = new OpusTool();
        fileLock.lock();
        opusTool.openOpusFile(audioFile.getAbsolutePath());
        fileLock.unlock();
        long duration = opusTool.getTotalDuration();

        TimeFormat.Formatter formatter = new TimeFormat.Formatter();

        formatter.setTime(0);
        positionText.setText(formatter.format());
        formatter.setTime(duration);
        totalText.setText(formatter.format());


        fileLock.lock();
        opusTool.closeOpusFile();
        fileLock.unlock();


        hideRationale();
        animateContentChange();
    }

    @Override
    public void onFileNotFound(String intentAction) {
        finish();
        Toast.makeText(this, "No file found", Toast.LENGTH_LONG).show();
    }


    @Override
    public void onAnimateEnter() {
        logEvent("animate enter");
        backgroundAlphaView.animate().alpha(settings.getBackgroundAlpha());
        contentCard.animate().alpha(1.0f).translationY(0.0f);
        // This is a no-op unless onPermissionDenied or onPermissionRationale ran first.
        showRationaleView();
    }

    @Override
    public void onBackPressed() {
        // While playing, back only stops the service. playing is cleared by the service's next
        // broadcast, so a later press closes the screen.
        if (playing)
            PlayerService.stop(this);
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The toggle and speed cases dereference audioFile, so a file must already be set when
        // they are clicked.
        switch (v.getId()) {
            case R.id.rationaleContentButton:
                if (permissionDenied) {
                    requestPermission = false;
                    openPermissionSettings();
                } else
                    askPermission();
                break;
            case R.id.togglePlayer:
                PlayerService.toggle(this, audioFile.getAbsolutePath());
                // The spinner replaces the icon until a STARTED, PAUSED, FINISHED or FAILED
                // broadcast restores it.
                playProgress.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.INVISIBLE);
                break;
            case R.id.toggleEar:
                boolean toggleEar = earToggleButton.isChecked();
                Log.e(TAG, "onClick: ear is checked " + toggleEar);
                // Position as a fraction from 0 to 1. For example, progress 25 on max 100 gives
                // 0.25.
                float progress = (float) playerSeekBar.getProgress() / (float) playerSeekBar.getMax();
                if (audioFile!=null)
                    PlayerService.setEarMode(this, toggleEar, audioFile.getAbsolutePath(), progress);
                break;
            case R.id.speedLow:
                // Changing speed calls play again with the new rate and checks the matching button
                // so the group shows it.
                PlayerService.play(this, audioFile.getAbsolutePath(), settings.getLowSpeed());
                speedGroup.check(lowSpeedButton.getId());
                break;
            case R.id.speedMid:
                PlayerService.play(this, audioFile.getAbsolutePath(), 1.0f);
                speedGroup.check(midSpeedButton.getId());
                break;
            case R.id.speedHigh:
                PlayerService.play(this, audioFile.getAbsolutePath(), settings.getHighSpeed());
                speedGroup.check(highSpeedButton.getId());
                break;

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These undo the registrations made in setupViews. The wake lock is released so the screen
        // is not left switched off.
        unregisterReceiver(playbackReceiver);
        sensorManager.unregisterListener(this);
        unregisterReceiver(headsetReceiver);
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Reloads the native ad on each "local_ad" local broadcast. It is registered only between
     * onResume and onPause.
     */
    private BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("AdsDe", "onReceive: ");
            adController.load();
        }

    };


    @Override
    protected void onPause() {
        Log.e(TAG, "onPause: ad pause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek. setProgress calls from PROGRESS events arrive with fromUser
        // false, so they do not send seeks back to the service.
        if (fromUser) {
            PlayerService.seekTo(getApplicationContext(), (float) progress / (float) seekBar.getMax());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, new IntentFilter("local_ad"));
        Log.e(TAG, "onResume: ad resume");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            // Readings are ignored unless playing. Switching happens only with the ear toggle
            // unchecked, no wired headset and proximity enabled in settings.
            if (!playing)
                return;
            boolean isEar = !earToggleButton.isChecked();
            if (isEar && !isHeadsetConnected() && proximityEnabled) {

                // A reading from -4 to 4 counts as near; any other value counts as away.
                boolean in = (event.values[0] >= -4.0f && event.values[0] <= 4.0f);
                if (in) {
                    float progress = (float) playerSeekBar.getProgress() / (float) playerSeekBar.getMax();
                    PlayerService.setEarMode(this, true, audioFile.getAbsolutePath(), progress);
                    if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                        // The 5-minute timeout is 300,000 ms. The lock therefore lapses even if no
                        // "away" reading ever arrives.
                        proximityWakeLock.acquire(5 * 60 * 1000L /*5 minutes*/);
                    }
                } else {
                    float progress = (float) playerSeekBar.getProgress() / (float) playerSeekBar.getMax();
                    PlayerService.setEarMode(this, false, audioFile.getAbsolutePath(), progress);
                    if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                        proximityWakeLock.release();
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Playback is paused for the drag by toggling, and onStopTrackingTouch toggles it back. If
        // nothing was playing, neither call toggles.
        wasPlayingBeforeSeek = playing;
        if (wasPlayingBeforeSeek) {
            PlayerService.toggle(this, audioFile.getAbsolutePath());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (wasPlayingBeforeSeek) {
            PlayerService.toggle(this, audioFile.getAbsolutePath());
        }
    }

    @Override
    public void onAnimateExit() {
        logEvent("animate exit");
        backgroundAlphaView.animate().alpha(0.0f);
        contentCard.animate().alpha(0.0f).translationY(translationOffset);

    }

    @Override
    public void bindViews() {
        adContainer = findViewById(R.id.adContainer);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null)
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        nativeAdContainer = findViewById(R.id.nativeContainer);
        backgroundAlphaView = findViewById(R.id.backgroundAlpha);
        contentCard = findViewById(R.id.content);

        rationaleContainer = findViewById(R.id.rationaleContent);
        rationaleText = findViewById(R.id.rationaleContentText);
        rationaleButton = findViewById(R.id.rationaleContentButton);
        notSupportedView = findViewById(R.id.notSupported);
        playerContainer = findViewById(R.id.playerContainer);
        playerSeekBar = findViewById(R.id.seekPlayer);
        positionText = findViewById(R.id.positionPlayer);
        totalText = findViewById(R.id.totalPlayer);
        playToggle = findViewById(R.id.togglePlayer);
        playIcon = findViewById(R.id.togglePlayerIcon);
        playDrawable = ContextCompat.getDrawable(this, R.drawable.ic_play_action);
        pauseDrawable = ContextCompat.getDrawable(this, R.drawable.ic_pause_action);
        playProgress = findViewById(R.id.progress_play);
        speedGroup = findViewById(R.id.speedGroup);
        lowSpeedButton = findViewById(R.id.speedLow);
        // Locale.US keeps a dot as the decimal separator. A low speed of 0.75 shows as "0.75X",
        // and the mid label shows "1X".
        lowSpeedButton.setText(String.format(Locale.US, "%.2fX", settings.getLowSpeed()));
        midSpeedButton = findViewById(R.id.speedMid);
        midSpeedButton.setText(String.format(Locale.US, "%.0fX", 1.0f));
        highSpeedButton = findViewById(R.id.speedHigh);
        highSpeedButton.setText(String.format(Locale.US, "%.2fX", settings.getHighSpeed()));
        earToggleButton = findViewById(R.id.toggleEar);


        adController = new NativeAdLoader(
                this, adConfig, nativeAdContainer, adContainer
        );

        adController.load();

    }

    @Override
    public void onNoPermission() {
        finish();
        Toast.makeText(this, "No permission", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNotSupported() {
        logEvent("not supported");
        headsetOverride = true;

        notSupportedView.setVisibility(View.VISIBLE);
        earToggleButton.setVisibility(View.GONE);
    }

    @Override
    public void setupViews() {

        // Read once per setup; a later change in settings does not reach this screen.
        proximityEnabled = settings.isProximityEnabled();

        registerReceiver(headsetReceiver, headsetFilter);
        IntentFilter uiFilter = new IntentFilter();
        uiFilter.addAction("top.oply.oplayer.action.ui_receiver");
        // Registered in the activity context and removed only in onDestroy, so events keep
        // arriving while paused.
        registerReceiver(playbackReceiver, uiFilter);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // If the constant lookup or wake-lock creation throws, proximityWakeLock stays null. Every
        // use checks for null first.
        try {
            Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLockFlag = field.getInt(null);
            if (powerManager != null) {
                proximityWakeLock = powerManager.newWakeLock(wakeLockFlag, getLocalClassName());
            }
        } catch (Throwable ignored) {
        }


        // The listener stays registered until onDestroy, including while the activity is paused.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        translationOffset = getResources().getDimension(R.dimen.keyline);

        // The card starts hidden and offset by one keyline. onAnimateEnter brings it in and
        // onAnimateExit reverses it.
        contentCard.setAlpha(0.0f);
        contentCard.setTranslationY(translationOffset);
        rationaleContainer.setAlpha(0.0f);
        rationaleButton.setOnClickListener(this);
        playerContainer.setVisibility(View.GONE);
        notSupportedView.setVisibility(View.GONE);
        playerSeekBar.setOnSeekBarChangeListener(this);
        // Seeking stays disabled until a STARTED or PAUSED broadcast, and FINISHED or FAILED
        // disables it again.
        playerSeekBar.setEnabled(false);
        positionText.setText("--:--:--");
        totalText.setText("--:--:--");
        playToggle.setOnClickListener(this);


        // The speed selector is offered only on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            speedGroup.setVisibility(View.VISIBLE);
        else
            speedGroup.setVisibility(View.GONE);

        speedGroup.check(midSpeedButton.getId());

        lowSpeedButton.setOnClickListener(this);
        midSpeedButton.setOnClickListener(this);
        highSpeedButton.setOnClickListener(this);


        // HeadsetPlugReceiver repeats this check on every plug or unplug.
        earToggleButton.setVisibility(isHeadsetConnected() ? View.GONE : View.VISIBLE);
        earToggleButton.setOnClickListener(this);


        notGooglePlayView = findViewById(R.id.notGooglePlay);
        notGooglePlayView.setVisibility(View.GONE);


        MaterialButton appStoreButton = findViewById(R.id.action_download_from_google);
        appStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.voiceplayer"));
                startActivity(intent);
            }
        });


    }

    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                earToggleButton.setVisibility(isHeadsetConnected() ? View.GONE : View.VISIBLE);
            }
        }
    }

    class PlaybackEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without extras carries no event type and is dropped.
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            int event = extras.getInt("EVENT_TYPE", 0);
            switch (event) {
                case PlayerService.STARTED: {
                    playerSeekBar.setEnabled(true);
                    playProgress.setVisibility(View.GONE);
                    playIcon.setVisibility(View.VISIBLE);
                    playing = true;
                    playIcon.setImageDrawable(pauseDrawable);
                    break;
                }
                // End of playback resets the bar and the position text to zero. The total duration
                // is kept.
                case PlayerService.FINISHED: {
                    playProgress.setVisibility(View.GONE);
                    playIcon.setVisibility(View.VISIBLE);
                    playing = false;
                    playIcon.setImageDrawable(playDrawable);
                    playerSeekBar.setProgress(0);
                    playerSeekBar.setEnabled(false);
                    TimeFormat.Formatter formatter = new TimeFormat.Formatter();
                    formatter.setTime(0);
                    positionText.setText(formatter.format());

                    break;
                }
                case PlayerService.PAUSED: {
                    playerSeekBar.setEnabled(true);
                    playProgress.setVisibility(View.GONE);
                    playIcon.setVisibility(View.VISIBLE);
                    playing = false;
                    playIcon.setImageDrawable(playDrawable);
                    break;
                }
                case PlayerService.FAILED: {
                    playing = false;
                    // This assumes audioFile was set before playback was requested.
                    if (audioFile.exists()) {
                        Toast.makeText(PlayerActivity.this, audioFile.getName() + " cannot be played", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PlayerActivity.this, " file don t exists", Toast.LENGTH_SHORT).show();
                    }
                    playProgress.setVisibility(View.GONE);
                    playIcon.setVisibility(View.VISIBLE);
                    playing = false;
                    playIcon.setImageDrawable(playDrawable);
                    playerSeekBar.setProgress(0);
                    playerSeekBar.setEnabled(false);
                    TimeFormat.Formatter formatter = new TimeFormat.Formatter();
                    formatter.setTime(0);
                    positionText.setText(formatter.format());
                    break;
                }
                case PlayerService.PROGRESS: {
                    long pos = extras.getLong("PLAY_PROGRESS_POSITION");
                    long duration = extras.getLong("PLAY_DURATION");
                    //Format position and duration
                    TimeFormat.Formatter formatter = new TimeFormat.Formatter();
                    formatter.setTime(pos);
                    positionText.setText(formatter.format());
                    formatter.setTime(duration);
                    totalText.setText(formatter.format());

                    //Set the seek bar tracer
                    if (duration != 0) {
                        // Percent of the duration, with the multiply done first in long
                        // arithmetic. For example, pos 30000 and duration 120000 give 25. A zero
                        // duration is skipped to avoid dividing by zero.
                        int progress = (int) (pos * 100 / duration);
                        playerSeekBar.setProgress(progress);
                    }

                    break;
                }
                case 1012:
                    // This event is ignored
                    break;
                default: {
                    Log.d(TAG, intent.toString() + "Invalid request,discarded");
                    break;
                }
            }

        }
    }

}
