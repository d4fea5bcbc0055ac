package base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import lib.core.shared.ads.AdsSpaceHelper;
import logging.AppLogger;
import premium.PremiumStateWatcher;
import prefs.DeviceInfo;
import storage.UriFileCopier;
import store.GooglePlayCheck;

/**
 * The base of the screens. A screen with a layout (getLayoutId not 0) receives a shared voice
 * note: it is built, the permission is asked, and the note is copied and handed to
 * onPermissionGranted(String, boolean). finish then waits for the exit animation.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSION = 100;
    private static final long EXIT_DURATION = 420;

    protected final String TAG = getClass().getSimpleName();
    protected DeviceInfo preferences;
    // the player's names for preferences and TAG
    protected DeviceInfo settings;
    protected final String tag = TAG;
    // the shared voice note (EXTRA_STREAM) and its copy in the app's files
    protected Uri inputSource;
    protected String audioPath;
    // the earlier screens' names: the copy's path, the logging switch they keep, and the ad space of the screen
    protected String source;
    protected boolean loggingEnabled = true;
    protected final AdsSpaceHelper adConfig = new AdsSpaceHelper(this, AdsSpaceHelper.AdsSpaceType.SPACE_TRANSCRIPTION);
    private boolean waitingPermission;
    private boolean exiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the store's answer comes after the screen is built
        new PremiumStateWatcher(this).observe(this::onPremiumStateChanged);
        preferences = new DeviceInfo(this);
        // settings and preferences are the same object.
        settings = preferences;
        // With layout 0, none of the note steps run and finish closes at once.
        if (getLayoutId() != 0) {
            receiveNote();
        }
    }

    // screens that receive a shared voice note: build the screen, then ask for the note
    private void receiveNote() {
        // The system transition is turned off, because the screen animates itself in
        // onAnimateEnter.
        overridePendingTransition(0, 0);
        setContentView(getLayoutId());
        // This may be null. onPermissionGranted(Uri) then closes the screen.
        inputSource = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        bindViews();
        setupUi();
        boolean playStore = GooglePlayCheck.isAvailable(this);
        boolean granted = hasPermission();
        // This is asked only when the permission is not granted. True means it was refused before.
        boolean rationale = !granted && ActivityCompat.shouldShowRequestPermissionRationale(this, permission());
        // While this is true, onResume opens the note as soon as the permission is there.
        waitingPermission = !granted;
        // Without Google Play, only that message is shown. No rationale is shown and nothing is
        // asked or opened.
        if (!playStore) {
            showNotGooglePlay();
        } else if (rationale) {
            onPermissionRationale();
        }
        // the screen slides in (with the rationale, if any), then the note is opened or the permission asked
        getWindow().getDecorView().post(() -> {
            onAnimateEnter();
            // The posted step stops here while the no-Play message or the rationale is on screen.
            // From there the screen goes on through its own actions.
            if (!playStore || rationale) {
                return;
            }
            if (granted) {
                openNote();
            } else {
                requestPermission();
            }
        });
    }

    protected String permission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    protected boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, permission()) == PackageManager.PERMISSION_GRANTED;
    }

    private void openNote() {
        // Cleared first, so onResume does not open the note a second time.
        waitingPermission = false;
        onPermissionGranted(inputSource);
    }

    // the player opens the note itself (null: no note came with the intent)
    public void onPermissionGranted(Uri uri) {
        // A missing URI or a failed copy closes the screen.
        File note = uri == null ? null : new UriFileCopier().create(uri, this, ".ogg");
        if (note == null) {
            finish();
            return;
        }
        audioPath = note.getAbsolutePath();
        source = audioPath;
        // isNewRecord is true unless the language is to be chosen first.
        onPermissionGranted(audioPath, !preferences.isChooseLanguageBefore());
    }

    public void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{permission()}, REQUEST_PERMISSION);
    }

    public void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    // the earlier player's names of the two above
    public void askPermission() {
        requestPermission();
    }

    public void openPermissionSettings() {
        openAppSettings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes reach only super.
        if (requestCode != REQUEST_PERMISSION) return;
        // An empty result, from a cancelled request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openNote();
        } else {
            // This is checked after the answer: false now means the permission was refused for
            // good.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission())) {
                onPermissionRationale();
            } else {
                onPermissionDenied();
            }
            // After a refusal the screen stays and animates in with its message.
            onAnimateEnter();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from the app's system settings with the permission given
        if (waitingPermission && getLayoutId() != 0 && hasPermission()) {
            openNote();
        }
    }

    @Override
    public void finish() {
        // Screens without a layout close at once, with the system transition.
        if (getLayoutId() == 0) {
            super.finish();
            return;
        }
        // Later calls are ignored. exiting is never reset, so the exit runs once.
        if (exiting) return;
        exiting = true;
        onAnimateExit();
        // The activity closes EXIT_DURATION (420 ms) later, giving onAnimateExit time to play. The
        // system transition is turned off.
        getWindow().getDecorView().postDelayed(() -> {
            super.finish();
            overridePendingTransition(0, 0);
        }, EXIT_DURATION);
    }

    public void debugLog(String message) {
        AppLogger.log(getClass(), message);
    }

    // the layout of a screen that receives a shared voice note; 0 for the others
    public int getLayoutId() {
        return 0;
    }

    /**
     * These five hooks forward to the player's names below, so a screen may override either name.
     */
    public void bindViews() {
        findViews();
    }

    public void setupUi() {
        setupViews();
    }

    public void onAnimateEnter() {
        animateEnter();
    }

    public void onAnimateExit() {
        animateExit();
    }

    public void showNotGooglePlay() {
        onNotGooglePlay();
    }

    // the player's names of the five hooks above
    public void findViews() {
    }

    public void setupViews() {
    }

    public void animateEnter() {
    }

    public void animateExit() {
    }

    public void onNotGooglePlay() {
    }

    public void log(String message) {
        debugLog(message);
    }

    public void logEvent(String message) {
        debugLog(message);
    }

    // the earlier transcriber's hook for the logging switch
    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    // asked again after a refusal for good: only the app's system settings can give it
    public void retryPermission() {
        openAppSettings();
    }

    // the permission was refused once: the screen explains why it needs it
    public void onPermissionRationale() {
    }

    // the permission was refused for good: only the app's system settings can give it
    public void onPermissionDenied() {
    }

    // the note is copied to requestedPath; isNewRecord false: the language is chosen first
    public void onPermissionGranted(String requestedPath, boolean isNewRecord) {
        // This forwards to startTranscription, so a screen may override either name.
        startTranscription(requestedPath, isNewRecord);
    }

    // the earlier transcriber's name of the hook above
    public void startTranscription(String path, boolean autoStart) {
    }

    /**
     * adFree is not passed on. Ads show unless hideAds is set.
     */
    private void onPremiumStateChanged(boolean adFree, boolean premium, boolean hideAds) {
        onPurchaseChanged(premium);
        onAdVisibilityChanged(!hideAds);
    }

    // told whether the premium subscription is owned
    public void onPurchaseChanged(boolean isPurchased) {
    }

    // told whether the screen shows ads
    public void onAdVisibilityChanged(boolean visible) {
    }
}
