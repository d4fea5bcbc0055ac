package it.mirko.transcriber.activity.release;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.TooltipCompat;

import it.mirko.transcriber.R;
import it.mirko.transcriber.transcription.WitTranscriber;
import it.mirko.transcriber.audio.chunks.AudioChunker;
import storage.UriFileCopier;
import prefs.DeviceInfo;
import util.TextActions;
import it.mirko.transcriber.services.SpeechRecognitionService;
import it.mirko.transcriber.ui.views.DotsView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that turns a shared audio file into text, either here (convert, then transcribe in
 * chunks) or by handing the files to SpeechRecognitionService and leaving.
 */
public class SpeechRecognitionActivity extends BaseActivity implements View.OnClickListener, WitTranscriber.TranscriptionListener {
    private Button permissionButton;
    private String filePath;
    private ViewGroup done;
    private ViewGroup doneProgress;
    private TextView doneProgressText;
    private ViewGroup error;
    private DeviceInfo settings;
    private TextView appLogo;
    private ScrollView scrollView;
    private TextView output;
    private ViewGroup toolbarContainer;
    private DotsView dots;
    private ViewGroup copyContainer;
    private ViewGroup shareContainer;
    private ViewGroup poweredByContainer;

    private Uri audioUri;
    private WitTranscriber recognizer;
    private String logTag = "SpeechRecActivity";
    private boolean canAnimateExit = true;
    private boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private boolean hasFocus;
    private boolean recognitionAvailable;
    private SpeechRecognitionActivity.OpusReceiver receiver;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copyContainer:
                TextActions.copyToClipboard(this, output.getText().toString());
                break;
            case R.id.shareContainer:
                TextActions.share(this, output.getText().toString());
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is made on every resume and unregistered in onPause, so converter
        // broadcasts sent while the screen is paused are not received.
        receiver = new OpusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("top.oply.oplayer.action.ui_receiver");
        // From API 33 a runtime receiver must say whether it is exported; this one only takes
        // broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.e(logTag, "onDetachedFromWindow: has focus " + hasFocus);
        // Losing the window without focus goes through onBackPressed, so the recognizer is stopped
        // and the temporary files are deleted.
        if (!hasFocus) onBackPressed();
    }

    private boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void setUpContent() {
        super.setUpContent();
        if (isLollipopOrLater) {
            // The system transition is turned off here and in finish because the circular reveal
            // of the toolbar does the entering and leaving animation.
            overridePendingTransition(0, 0);
        }
        setContentView(R.layout.activity_speech_recognition);
        settings = new DeviceInfo(this);
        bindViews();
    }

    @Override
    protected void showPermissionDenied() {
        super.showPermissionDenied();
        poweredByContainer.setVisibility(View.GONE);
        output.setText(getString(R.string.permission_denied));
        dots.setVisibility(View.INVISIBLE);
        permissionButton.setVisibility(View.VISIBLE);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                // Request code 1 is checked in onActivityResult to start processing again once the
                // permission has been granted in settings.
                startActivityForResult(intent, 1);
            }
        });
        permissionButton.setText(getString(R.string.permission_denied_button));
        TransitionManager.beginDelayedTransition(toolbarContainer);
    }

    @Override
    protected void showPermissionRationale() {
        super.showPermissionRationale();
        poweredByContainer.setVisibility(View.GONE);
        output.setText(getString(R.string.permission_rationale));
        dots.setVisibility(View.INVISIBLE);
        permissionButton.setVisibility(View.VISIBLE);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermission();
            }
        });
        permissionButton.setText(getString(R.string.permission_rationale_button));
        TransitionManager.beginDelayedTransition(toolbarContainer);
    }

    @Override
    protected void startProcessing() {
        super.startProcessing();
        audioUri = getAudioUri(getIntent());
        recognitionAvailable = settings.isBackgroundProcessingEnabled();
        if (audioUri == null) {
            Toast.makeText(this, getString(R.string.a_try_again), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // In background mode the input is copied and the service gets the paths as [ogg, wav], in
        // that order, then this screen closes.
        if (recognitionAvailable) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    UriFileCopier audioFileProvider = new UriFileCopier();
                    File oggFile = audioFileProvider.createInputFile(audioUri, getBaseContext());
                    File wavFile = audioFileProvider.getOutputFile();

                    List<String> list = new ArrayList<>();
                    list.add(oggFile.getAbsolutePath());
                    list.add(wavFile.getAbsolutePath());

                    Intent intent = new Intent(getBaseContext(), SpeechRecognitionService.class);
                    intent.setAction("it.demo.transcriber.ACTION_BACKGROUND");
                    intent.putStringArrayListExtra("it.demo.transcriber.ACTION_EXTRA_BACKGROUND", (ArrayList<String>) list);
                    startService(intent);

                    onBackPressed();
                }
            };
            handler.removeCallbacks(runnable);
            // When the toolbar is already showing, closing waits 500 ms; otherwise the copy starts
            // at once.
            handler.postDelayed(runnable, toolbarContainer.getVisibility() == View.VISIBLE ? 500 : 0);

        } else {
            permissionButton.setVisibility(View.GONE);
            poweredByContainer.setVisibility(View.VISIBLE);
            dots.setVisibility(View.VISIBLE);
            TransitionManager.beginDelayedTransition(toolbarContainer);

            convertAudio();
        }


    }

    public void bindViews() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Light.ttf");
        Typeface typeface2 = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Regular.ttf");

        appLogo = findViewById(R.id.appLogo);
        appLogo.setTypeface(typeface);

        scrollView = findViewById(R.id.scrollView);

        output = findViewById(R.id.output);
        output.setTypeface(typeface2);

        toolbarContainer = findViewById(R.id.toolbarContainer);
        // From Lollipop on the toolbar starts INVISIBLE so onWindowFocusChanged can reveal it with
        // an animation.
        toolbarContainer.setVisibility(isLollipopOrLater ? View.INVISIBLE : View.VISIBLE);

        dots = findViewById(R.id.dots);
        dots.setIndeterminate(true);

        done = findViewById(R.id.done);
        done.setScaleX(0);
        done.setScaleY(0);

        doneProgress = findViewById(R.id.doneProgress);
        doneProgress.setScaleX(0);
        doneProgress.setScaleY(0);
        doneProgressText = findViewById(R.id.doneProgressText);

        error = findViewById(R.id.error);
        error.setScaleX(0);
        error.setScaleY(0);

        copyContainer = findViewById(R.id.copyContainer);
        copyContainer.setVisibility(View.GONE);
        copyContainer.setOnClickListener(this);
        TooltipCompat.setTooltipText(copyContainer, getString(R.string.a_copy));

        shareContainer = findViewById(R.id.shareContainer);
        shareContainer.setVisibility(View.GONE);
        shareContainer.setOnClickListener(this);
        TooltipCompat.setTooltipText(shareContainer, getString(R.string.a_share));

        permissionButton = findViewById(R.id.permission_button);
        permissionButton.setVisibility(View.GONE);

        poweredByContainer = findViewById(R.id.powered_by_container);
        poweredByContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;
        // Only an INVISIBLE toolbar is revealed, so focus returning later does not replay the
        // animation.
        if (hasFocus && toolbarContainer.getVisibility() == View.INVISIBLE && isLollipopOrLater) {
            revealToolbar();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void revealToolbar() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View myView = toolbarContainer;
                int cx = myView.getWidth() / 2;
                int cy = myView.getHeight() / 2;
                // The radius reaches from the centre to a corner, e.g. a 200x100 view gives cx
                // 100, cy 50 and a radius of 111, so the circle covers the whole view.
                int finalRadius = (int) Math.hypot(cx, cy);
                // createCircularReveal throws on a view that is not attached; after the 500 ms
                // delay the window may already be gone.
                if (myView.getWindowToken() != null) {
                    Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // Visibility switches only when the animation starts, so the toolbar
                            // never appears fully before the reveal.
                            toolbarContainer.setVisibility(View.VISIBLE);
                        }
                    });
                    anim.start();
                }
            }
        }, 500);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recognizer != null)
            outState.putParcelable("key_wit", recognizer);
        outState.putString("key_output", output.getText().toString());
        outState.putString("key_filepath", filePath);
        outState.putInt("key_toolbar_container_visibility", toolbarContainer.getVisibility());
        outState.putFloat("key_dots_alpha", dots.getAlpha());
        // Only scaleX is saved; the views are always scaled evenly, and restore copies X into Y.
        outState.putFloat("key_done_scale", done.getScaleX());
        outState.putFloat("key_done_progress_scale", doneProgress.getScaleX());
        outState.putString("key_done_progress_text", doneProgressText.getText().toString());
        outState.putFloat("key_error_scale", error.getScaleX());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        recognizer = savedInstanceState.getParcelable("key_wit");
        if (recognizer != null)
            recognizer.setListener(this);
        output.setText(savedInstanceState.getString("key_output"));

        filePath = savedInstanceState.getString("key_filepath");
        // GONE is restored as INVISIBLE, so the toolbar is revealed again when focus returns.
        toolbarContainer.setVisibility(savedInstanceState.getInt("key_toolbar_container_visibility") == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        dots.setAlpha(savedInstanceState.getFloat("key_dots_alpha"));
        // The dots only spin again if they were fully shown; any alpha below 1 leaves them still.
        dots.setIndeterminate(dots.getAlpha() == 1);
        done.setScaleX(savedInstanceState.getFloat("key_done_scale"));
        done.setScaleY(done.getScaleX());
        doneProgress.setScaleX(savedInstanceState.getFloat("key_done_progress_scale"));
        doneProgress.setScaleY(doneProgress.getScaleX());
        doneProgressText.setText(savedInstanceState.getString("key_done_progress_text"));
        error.setScaleX(savedInstanceState.getFloat("key_error_scale"));
        error.setScaleY(error.getScaleX());
        // Copy and share come back only if the done mark had fully grown to scale 1 when the state
        // was saved.
        copyContainer.setVisibility(done.getScaleX() == 1 ? View.VISIBLE : View.GONE);
        shareContainer.setVisibility(copyContainer.getVisibility());
    }

    private void convertAudio() {
        UriFileCopier audioFileProvider = new UriFileCopier();
        File oggFile = audioFileProvider.createInputFile(audioUri, this);
        File wavFile = audioFileProvider.getOutputFile();
        // filePath must hold the WAV path before conversion starts, because the receiver
        // transcribes that path when the converter reports it has finished.
        filePath = wavFile.getAbsolutePath();

        top.oply.opuslib.OpusConverter converter = top.oply.opuslib.OpusConverter.getInstance();
        int sampleRate = settings.getSampleRate();
        Log.e(logTag, "convert: frequency " + sampleRate);
        // The converter gets the sample rate from settings as an option string, e.g. "--rate
        // 16000".
        converter.convert(oggFile.getAbsolutePath(), filePath, "--rate " + sampleRate);
        converter.setListener(new top.oply.opuslib.OpusConversionListener(this));
        output.setText(getString(R.string.a_conversion_in_progress));
    }

    private void transcribeFile(File wavFile) {

        if (hasNetworkConnection()) {
            if (wavFile.exists()) {
                // The WAV is split into chunks that are sent in order; onProgress reports which
                // chunk has been handled.
                final AudioChunker audioChunker = new AudioChunker(wavFile, 25000);
                final List<File> encodedChunkList = audioChunker.split();
                recognizer = new WitTranscriber(settings.getAccessToken());
                recognizer.setFiles(encodedChunkList);
                recognizer.setListener(SpeechRecognitionActivity.this);
                recognizer.start();
                output.setText(getString(R.string.a_connection_in_progress));
            } else
                finish();
        } else {
            // Offline goes down the same path as a failed result with a null transcription, so the
            // no-connection error is shown and the files are deleted.
            onTranscriptionResult(null);
        }
    }

    @Override
    public void onTranscriptionResult(String transcription) {
        String text;
        // null means no connection, " ??? " means the service gave no usable answer
        if (transcription == null) {
            text = getString(R.string.a_no_connection);
            error.animate().scaleY(1).scaleX(1);
        } else if (transcription.equals(" ??? ")) {
            text = getString(R.string.a_no_response);
            error.animate().scaleY(1).scaleX(1);
        } else {
            text = transcription;
            done.animate().scaleY(1).scaleX(1);
            copyContainer.setVisibility(View.VISIBLE);
            shareContainer.setVisibility(View.VISIBLE);
        }
        output.setText(text);
        output.requestFocus();
        dots.animate().alpha(0).setDuration(210);
        dots.setIndeterminate(false);
        doneProgress.animate().scaleX(0).scaleY(0);
        TransitionManager.beginDelayedTransition(toolbarContainer);
        // The temporary files are deleted after every outcome, success or error.
        deleteRecording(filePath);
    }

    @Override
    public void onProgress(int now, int total, String progressPartial) {
        String text;
        if (progressPartial == null) {
            text = getString(R.string.a_no_connection);
        } else {
            text = progressPartial;
        }
        output.setText(text);
        output.requestFocus();
        dots.animate().alpha(1);
        dots.setIndeterminate(true);
        doneProgress.animate().scaleX(1).scaleY(1);
        // Shows the chunk count, e.g. "2/5" after the second of five chunks.
        doneProgressText.setText(String.format("%1$s/%2$s", now, total));
        TransitionManager.beginDelayedTransition(toolbarContainer);
    }

    private void deleteRecording(String filePath) {
        if (filePath != null) {
            final File file = new File(filePath);
            // For "/x/a.wav" this deletes "/x/a.wav", "/x/a.ogg" and then the directory "/x/a".
            File ogg = new File(filePath.replace(".wav", ".ogg"));
            // The non-short-circuit & makes both deletes run even when the first one fails; the
            // log appears only if both succeed.
            boolean deleted = file.delete() & ogg.delete();
            if (deleted) {
                Log.e(logTag, "deleted: " + file);
                Log.e(logTag, "deleted: " + ogg);
            }
            File file1 = new File(filePath);
            String fileName = file.getName().replace(".wav", "");
            deleteRecursively(new File(file1.getParent() + "/" + fileName));
        }
    }

    void deleteRecursively(File path) {
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            // Children are deleted first because File.delete fails on a directory that is not
            // empty.
            for (File sub : files) {
                deleteRecursively(sub);
            }
        }
        if (path.delete()) {
            Log.e(logTag, "deleted: " + path);
        }
    }

    @Override
    public void onBackPressed() {
        // Work is stopped and files removed before any exit animation, so they are gone even if
        // the animation never ends.
        if (recognizer != null) {
            recognizer.stop();
        }
        if (filePath != null) {
            deleteRecording(filePath);
        }
        if (isLollipopOrLater && hasFocus) {
            // With focus on Lollipop or later the activity closes when the hide animation ends,
            // not here.
            hideToolbarAnimated();
        } else {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                Log.e(logTag, "onBackPressed: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void hideToolbarAnimated() {
        // Guards against repeated back presses starting a second hide animation and a second
        // super.onBackPressed call.
        if (canAnimateExit) {
            canAnimateExit = false;
            View myView = toolbarContainer;
            int cx = myView.getWidth() / 2;
            int cy = myView.getHeight() / 2;
            int initialRadius = (int) Math.hypot(cx, cy);
            Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, initialRadius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    toolbarContainer.setVisibility(View.GONE);
                    // Calls the parent class directly, since this class's own onBackPressed would
                    // start the animation again.
                    SpeechRecognitionActivity.super.onBackPressed();
                }
            });
            anim.setDuration(300);
            anim.start();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (isLollipopOrLater) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the app settings screen, request code 1, retries processing.
        if (requestCode == 1 && isPermissionGranted())
            startProcessing();
    }

    class OpusReceiver extends BroadcastReceiver {

        String tag = "OpusReceiver";

        // Event types sent by the Opus converter: 3001 finished, 3002 started, 3003 failed
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EVENT_TYPE reads as 0 and, like any other unknown code, is ignored.
            switch (intent.getExtras().getInt("EVENT_TYPE", 0)) {
                case 3001:
                    Log.e(tag, "onReceive: conversion finished");
                    // Uses the WAV path set in convertAudio.
                    transcribeFile(new File(filePath));
                    break;
                case 3002:
                    Log.e(tag, "onReceive: conversion started");
                    break;
                case 3003:
                    Log.e(tag, "onReceive: conversion failed");
                    Toast.makeText(SpeechRecognitionActivity.this, getString(R.string.a_try_again), Toast.LENGTH_SHORT).show();
                    onBackPressed();
                    break;
            }
        }
    }
}
