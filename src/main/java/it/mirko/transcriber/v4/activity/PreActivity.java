package it.mirko.transcriber.v4.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ads.NativeAdLoader;
import lib.core.shared.ads.AdsSpaceHelper;

import com.google.android.material.button.MaterialButton;

import it.mirko.transcriber.R;
import it.mirko.transcriber.v3.core.TranscriberCore;

/**
 * Entry screen for shared audio. It shows an ad or the choice directly, then forwards the share to
 * the transcriber or the player.
 */
public class PreActivity extends AppCompatActivity implements NativeAdLoader.AdListener {


    private NativeAdLoader adController;

    private MaterialButton okButton;


    private RadioGroup checkRadioGroup;


    private ViewGroup statusContainer, pickContainer, infoContainer;


    private Uri getStreamUri(Intent intent) {
        // Null when the intent carries no stream. The value is forwarded unchanged.
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * "local_ad" shows the ad, and "local_not_ad" goes straight to the choice. Broadcasts sent
     * while the activity is paused are missed.
     */
    private final BroadcastReceiver adStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("AdsDe", "onReceive: ");
            String action = intent.getAction();
            if ("local_ad".equals(action)) {
                Log.e("PreActivity", "onReceive: show ad");
                showAd();
            }

            if ("local_not_ad".equals(action)) {
                Log.e("PreActivity", "onReceive: NOT show ad");
                showPickContent();
            }
        }
    };

    private void showAd() {
        adController.show(this);
    }

    private void showPickContent() {
        TransitionManager.beginDelayedTransition((ViewGroup) getWindow().getDecorView());
        statusContainer.setVisibility(View.GONE);
        pickContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike showPickContent, this also reveals the info block. It is reached only after an ad
     * completes.
     */
    private void showInfoContent() {
        TransitionManager.beginDelayedTransition((ViewGroup) getWindow().getDecorView());
        statusContainer.setVisibility(View.GONE);
        pickContainer.setVisibility(View.VISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdCompleted() {
        Log.e("PreActivity", "onInterCompleted: ");
        showInfoContent();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre);


        okButton = findViewById(R.id.okButton);
        checkRadioGroup = findViewById(R.id.checkGroup);
        statusContainer = findViewById(R.id.statusContent);
        pickContainer = findViewById(R.id.pickContent);
        infoContainer = findViewById(R.id.infoUser);


        final AdsSpaceHelper adsSpaceHelper = new AdsSpaceHelper(this, AdsSpaceHelper.AdsSpaceType.SPACE_TRANSCRIPTION);
        adController = new NativeAdLoader(this, adsSpaceHelper);


        Log.e("PreActivity", "onCreate: ");
        // If the core is not initialized yet, the screen waits for one of the local broadcasts to
        // decide.
        if (TranscriberCore.initialized) {
            boolean shouldShowAd = TranscriberCore.showAds;
            Log.e("PreActivity", "onCreate: app initialized, show ads = " + shouldShowAd);
            if (shouldShowAd) {
                showAd();
            } else {
                showPickContent();
            }
        }


        final Uri streamUri = getStreamUri(getIntent());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the transcribe option opens TranscriberActivity. Any other state, including
                // no selection, opens PlayerActivity.
                Intent intent = new Intent(PreActivity.this, checkRadioGroup.getCheckedRadioButtonId() == R.id.checkTranscribe ? TranscriberActivity.class : PlayerActivity.class);
                // Action, stream and type are copied so the target receives the same share as this
                // screen.
                intent.setAction(getIntent().getAction());
                intent.putExtra(Intent.EXTRA_STREAM, streamUri);
                intent.setType(getIntent().getType());
                startActivity(intent);
                adsSpaceHelper.release();
                // Closes this screen once the target has been started.
                onBackPressed();
            }
        });
    }


    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adStateReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("local_ad");
        filter.addAction("local_not_ad");
        LocalBroadcastManager.getInstance(this).registerReceiver(adStateReceiver, filter);
    }
}
