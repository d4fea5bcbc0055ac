package it.mirko.transcriber.activity.release;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * The first release's steps on base.BaseActivity: build the screen, ask for the permission, then process the note.
 */
public class BaseActivity extends base.BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after base onCreate, so after receiveNote when the screen has a layout.
        setUpContent();
        // On a recreated activity the permission steps do not run again.
        if (savedInstanceState != null) return;
        if (isPermissionGranted()) {
            startProcessing();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission())) {
            showPermissionRationale();
        } else {
            requestPermission();
        }
    }

    protected boolean isPermissionGranted() {
        return hasPermission();
    }

    protected Uri getAudioUri(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    // base.BaseActivity's answers to the permission request
    @Override
    public void onPermissionGranted(Uri uri) {
        // The uri is not used and no copy is made here. startProcessing runs instead.
        startProcessing();
    }

    @Override
    public void onPermissionRationale() {
        showPermissionRationale();
    }

    @Override
    public void onPermissionDenied() {
        showPermissionDenied();
    }

    protected void setUpContent() {
    }

    protected void showPermissionRationale() {
    }

    protected void showPermissionDenied() {
    }

    protected void startProcessing() {
    }
}
