package it.mirko.transcriber.v4.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import it.mirko.transcriber.common.views.PinchView;
import it.mirko.transcriber.v3.core.TranscriberCore;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ads.NativeAdLoader;
import anim.EnterInterpolator;
import anim.ExitInterpolator;
import base.BaseActivity;
import data.FileManager;
import data.HistoryItem;
import language.LanguageMapper;
import recognition.Transcriber;
import service.TranscriptionLauncher;
import interstitial.FullscreenAd;
import storage.UriFileCopier;
import translation.Translator;
import util.TextActions;

public class TranscriberActivity2 extends BaseActivity implements View.OnClickListener, Transcriber.Listener, Translator.Listener {

    private boolean needsPermission = true;
    private boolean rationaleVisible = false;
    private boolean permanentlyDenied = false;

    private boolean adsEnabled = true;
    private ViewGroup contentRoot;
    private ChipGroup favouriteLanguagesGroup;
    private TextView currentLanguageText;
    private ViewGroup adContainer;
    private ViewGroup nativeContainer;
    private ViewGroup chooseLanguageContainer;
    private ViewGroup transcriptionContainer;

    private ViewGroup notSupportedContainer;
    private ViewGroup rationaleContent;

    private LinearProgressIndicator loadingIndicator;

    private View spacer;
    private View backgroundAlpha;
    private ScrollView transcriptionScroll;
    private PinchView transcriptionText;
    private ViewGroup statusContent;

    private ViewGroup actionContainer;
    private ChipGroup actionChipsGroup;
    private ViewGroup saveAction;
    private ViewGroup copyAction;
    private ViewGroup shareAction;

    private ViewGroup translateRevealAction;
    private MaterialButton translateButton;
    private ViewGroup translateGroup;
    private ViewGroup actionIcons;

    private FileManager recordRepository;
    private String lastLanguageCode;
    private String pendingText;
    private LanguageMapper languageMapper;
    private float hiddenTranslationY;
    private MaterialButton rationaleButton;
    private TextView rationaleText;
    private Transcriber transcriptionEngine;
    private boolean multiChunk = false;
    private int totalChunks;
    private boolean translateRevealed = false;
    private MaterialButton transcribeButton;
    private boolean errorShown;
    private ViewGroup notGooglePlayContainer;
    private final BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
           Log.e("AdsDe", "onReceive: ");
        }
    };
    private ViewGroup fileTooLongContainer;
    private TextView fileTooLongText;

    private void buildTranslationChips(){
        // The translation languages are stored as one ", "-separated string, and each entry
        // becomes one chip.
        List<String> lan = Arrays.asList(preferences.getTranslationLanguages().split(", "));

        for (int i= 0; i<lan.size(); i++){

            final Chip chip = new Chip(this);

            chip.setText(lan.get(i));

            chip.setCheckable(true);
            chip.setClickable(true);
            chip.setFocusable(true);

            chip.setChecked(i==0);

            if (i == 0) {
                // The first chip starts checked, and its code is taken here so a translation has a
                // target language before any chip is tapped.
                lastLanguageCode = languageMapper.getCode(chip.getText().toString());
            }
            
            chip.setChipBackgroundColor(ContextCompat.getColorStateList(this, it.mirko.transcriber.R.color.chip_color_state));

            chip.setCheckedIconVisible(false);
            chip.setTextColor(ContextCompat.getColorStateList(this, it.mirko.transcriber.R.color.chip_text_color_state));

            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    lastLanguageCode = languageMapper.getCode(chip.getText().toString());
                    // The group is cleared first so the tapped chip ends up as the only checked
                    // one.
                    actionChipsGroup.clearCheck();
                    chip.setChecked(true);
                }
            });

            actionChipsGroup.addView(chip);
        }
    }


    private void buildLanguageChips() {
        List<String> lan = Arrays.asList(preferences.getFavouriteLanguages().split(", "));

        for (int i =0; i<lan.size(); i++) {

            Chip chip = new Chip(this);
            chip.setCheckable(true);
            chip.setClickable(true);
            chip.setFocusable(true);
            chip.setText(lan.get(i));

            chip.setChipBackgroundColor(ContextCompat.getColorStateList(this, it.mirko.transcriber.R.color.chip_color_state));
            chip.setCheckedIconVisible(false);
            chip.setTextColor(ContextCompat.getColorStateList(this, it.mirko.transcriber.R.color.chip_text_color_state));

            // Only the chip whose text equals the stored current language starts checked.
            if (lan.get(i).equals(preferences.getCurrentLanguage())) {
                chip.setChecked(true);
            }
            chip.setOnClickListener(view -> selectLanguage(chip, view));

            favouriteLanguagesGroup.addView(chip);
        }
    }

    private void selectLanguage(Chip chip, View v) {
        // Clearing first leaves just the tapped chip checked. Its text becomes the stored current
        // language.
        favouriteLanguagesGroup.clearCheck();
        preferences.setCurrentLanguage(chip.getText().toString());
        chip.setChecked(true);
    }

    /**
     * The native-ad container above the content is sized to the top system-bar inset. The main
     * content is padded by the side insets and the navigation bar, because the window draws behind
     * the system bars. The insets are returned unconsumed, so child views still receive them.
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        int statusBarHeight  = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        int navigationBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        int systemBarsLeft = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
        int systemBarsRight = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).right;

        FrameLayout outerNativeContainer = findViewById(it.mirko.transcriber.R.id.outerNativeContainer);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) outerNativeContainer.getLayoutParams();
        layoutParams.height = statusBarHeight;

        outerNativeContainer.setLayoutParams(layoutParams);

        findViewById(it.mirko.transcriber.R.id.mainContent).setPadding(systemBarsLeft, 0, systemBarsRight, navigationBarHeight);
        return windowInsets;
    }

    private void startTranscriptionService() {
        TranscriptionLauncher helper = new TranscriptionLauncher();
        helper.setLanguages(preferences.getTranslationLanguages());
        helper.setAutoSave(preferences.isAutoSave());
        helper.launch(this, audioPath, inputSource);
    }

    private void startTranscriptionEngine() {
        Log.e(TAG, "run: ");
        transcriptionEngine = new Transcriber(this);
        transcriptionEngine.setVerbose(false);
        transcriptionEngine.setAdsEnabled(adsEnabled);
        transcriptionEngine.setListener(this);
        transcriptionEngine.start(audioPath);
    }

    /**
     * This copies inputSource into a fresh .ogg file and restarts recognition on it. If the copy
     * fails (null), the activity closes. The old engine is released before it is replaced so two
     * engines never run at once.
     */
    private void retryRecording() {
        if (isDestroyed()) {
            return;
        }
        UriFileCopier fileCreator = new UriFileCopier();
        File out = fileCreator.create(inputSource, this, ".ogg");
        if (out == null) {
            finish();
            return;
        }
        audioPath = out.getAbsolutePath();
        if (transcriptionEngine != null) {
            transcriptionEngine.release();
        }
        transcriptionEngine = new Transcriber(this);
        transcriptionEngine.setVerbose(false);
        transcriptionEngine.setAdsEnabled(adsEnabled);
        transcriptionEngine.setListener(this);
        transcriptionEngine.start(audioPath);
        // The increment happens after the restart, so onServerDown compares the number of retries
        // already made.
        retryCount++;
    }

    private void scrollToBottom() {
        LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) transcriptionText.getLayoutParams();
        int scrollHeight = transcriptionScroll.getHeight();
        // This is how far the text, including its vertical margins, extends past the visible
        // scroll height. Zero or less means everything already fits and no scroll is started.
        int scrollTo = transcriptionText.getHeight() + textLayoutParams.topMargin + textLayoutParams.bottomMargin - scrollHeight;

        if (scrollTo > 0) {
            // The target is twice the overflow, so it passes the end of the content. ScrollView
            // clamps scrollY to its last scrollable position, so the animation stops at the
            // bottom.
            ValueAnimator scrollAnim = ObjectAnimator.ofInt(transcriptionScroll, "scrollY", scrollTo * 2);
            scrollAnim.setStartDelay(0);
            scrollAnim.setDuration(1000);
            scrollAnim.setInterpolator(new DecelerateInterpolator());
            scrollAnim.start();
        }
    }

    private void scheduleScrollToBottom() {
        // The scroll waits one second so the new text has been laid out and its height is known.
        transcriptionScroll.postDelayed(() -> scrollToBottom(), 1000);
    }

    private void loadNativeAd() {
        boolean adFree = preferences.isAdFree();
        // Ads load only when they are enabled and the user is not ad-free.
        boolean isEnabled = preferences.isAdsEnabled() && !adFree;
        if (isEnabled) {
            FullscreenAd startupAd = TranscriberCore.startupAd;

            // The startup ad is cleared before it is shown, so it appears at most once.
            if (startupAd != null) {
                TranscriberCore.startupAd = null;
                startupAd.show(this);
            }

            NativeAdLoader nativeAdsHelper = new NativeAdLoader(this);
            nativeAdsHelper.setOnAdLoadedListener(nativeAd -> onNativeAdLoaded(nativeAdsHelper, nativeAd));
            nativeAdsHelper.prepare();
            nativeAdsHelper.load();
        }
    }

    private void onNativeAdLoaded(NativeAdLoader nativeAdsHelper, NativeAd nativeAd) {
        // A null ad means nothing loaded, and the container is left untouched.
        if (nativeAd == null) {
            return;
        }
        nativeAdsHelper.show(nativeAd, adContainer);
    }

    private void showActionIcons() {
        actionContainer.setVisibility(View.VISIBLE);
    }

    private void showPermissionDenied() {
        statusContent.setVisibility(View.GONE);
        if (rationaleVisible) {
            rationaleContent.setVisibility(View.VISIBLE);
            String text = getResources().getString(it.mirko.transcriber.R.string.permission_denied);
            String button = getResources().getString(it.mirko.transcriber.R.string.permission_denied_button);

            // On a permanent denial, the rationale text and button are switched to the denied
            // wording. The button then opens the app settings instead of asking again.
            if (permanentlyDenied) {
                rationaleText.setText(text);
                rationaleButton.setText(button);
            }

            rationaleContent.animate().alpha(1);
            animateLayoutChange();
        }
    }

    private void animateLayoutChange() {
        TransitionManager.beginDelayedTransition(contentRoot);
    }

    private void hidePermissionRationale() {
        if (rationaleVisible) {
            // The view is set to GONE only after the 150 ms fade, so it does not vanish abruptly.
            rationaleContent.animate().setDuration(150).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rationaleContent.setVisibility(View.GONE);
                    animateLayoutChange();
                }
            });
        }
    }

    private void animateProgress(int target) {
        // The bar's max is total * 1000 and progress stays in whole chunks until here, so both
        // ends are scaled by 1000 for a smooth fill. With total 4 and progress 2 this animates
        // from 1000 to 2000 of 4000.
        ValueAnimator animator = ValueAnimator.ofInt(loadingIndicator.getProgress() * 1000, target * 1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                loadingIndicator.setProgress((int) animation.getAnimatedValue());
                // The secondary bar runs 1% of max ahead of the primary one and is capped at max.
                // With max 4000 it leads by 40.
                loadingIndicator.setSecondaryProgress(Math.min(loadingIndicator.getMax(), loadingIndicator.getProgress() + loadingIndicator.getMax() / 100));
            }
        });
        animator.setDuration(1000);
        animator.start();
    }

    private void showError(String text) {
        // Only the first error after each resetStatus is shown. Later error callbacks are ignored
        // until the status is reset.
        if (errorShown) return;
        errorShown = true;
        hideStatus();
        transcriptionContainer.setVisibility(View.VISIBLE);
        transcriptionText.setText(text);
        animateLayoutChange();
    }

    /**
     * A text already in the repository is neither saved again nor made pending. With auto-save on,
     * the text is stored at once. Otherwise it waits in pendingText for the save action.
     */
    private void storeRecording(String text) {
        if (recordRepository.findByText(text, null) == null) {
            if (preferences.isAutoSave()) {
                recordRepository.save(new HistoryItem(text, System.currentTimeMillis()));
            } else {
                pendingText = text;
            }
        }
        // The save action stays visible only while unsaved text is pending.
        saveAction.setVisibility(pendingText == null ? View.GONE : View.VISIBLE);
    }

    long animationDuration = 210;

    @Override
    public void onAnimateEnter() {
        // The background fades in after 420 ms and over 420 ms, so it starts once the 210 ms
        // slide-in of the content is over.
        backgroundAlpha.animate().setStartDelay(animationDuration * 2).setDuration(animationDuration * 2).alpha(preferences.getBackgroundAlpha());
        contentRoot.animate().setDuration(animationDuration).alpha(1).translationY(0).setInterpolator(new EnterInterpolator());
        // This runs after the permission callbacks have set the rationale flags, so a denial is
        // shown once the content is on screen.
        showPermissionDenied();
        debugLog("animate enter");
    }

    @Override
    public void showNotGooglePlay() {
        notGooglePlayContainer.setVisibility(View.VISIBLE);
    }

    private void hideStatus() {
        // GONE is set only after the fade ends. resetStatus restores alpha 1 before showing the
        // view again.
        statusContent.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                statusContent.setVisibility(View.GONE);
                animateLayoutChange();
            }
        });
    }

    @Override
    public void onTranscriptionComplete(String text, int id) {
        Log.e(TAG, "onTextComplete: ");
        if (multiChunk) {
            // When chunks were reported, the final log shows the last chunk total as fully done.
            debugLog(totalChunks + "/" + totalChunks);
        }
        hideStatus();
        transcriptionContainer.setVisibility(View.VISIBLE);
        // A single pass replaces each pair of spaces with one, so a run of three spaces still
        // leaves two. Only the displayed text is changed; storeRecording gets the raw text.
        String fixedText = text.replace("  ", " ");
        transcriptionText.setText(fixedText);
        transcriptionText.setScaleEnabled(true);
        transcriptionText.setTextIsSelectable(true);
        storeRecording(text);
        scheduleScrollToBottom();
        showActionIcons();
        spacer.setVisibility(View.GONE);
        animateLayoutChange();
    }

    @Override
    public void onChunkProgress(int progress, int total, String text, int id) {
        multiChunk = true;
        totalChunks = total;
        debugLog(text + "   ;   " + progress + "/" + total);
        transcriptionContainer.setVisibility(View.VISIBLE);
        transcriptionText.setText(text);
        // Pinch scaling is turned on only once the last chunk has arrived.
        transcriptionText.setScaleEnabled(progress == total);
        transcriptionText.setTextIsSelectable(true);
        // The max is scaled by 1000 to match animateProgress. The raw progress - 1 set below is
        // the unscaled chunk count that animateProgress multiplies by 1000 to get its starting
        // point.
        loadingIndicator.setMax(total * 1000);
        loadingIndicator.setProgress(progress - 1);
        animateProgress(progress);
        scheduleScrollToBottom();
    }

    int retryCount;

    int maxRetries = 10;

    @Override
    public void onServerDown(int id) {
        // retryCount only grows, in retryRecording, and is never reset in this class. After 10
        // server-down callbacks in the activity's lifetime, the error is shown instead of another
        // retry.
        if (retryCount < maxRetries) {
            transcriptionContainer.setVisibility(View.GONE);
            resetStatus(-1);
            animateLayoutChange();
            Log.e(TAG, "onServerDown: retry #" + retryCount);
            // The retry runs 3 seconds later and may run after the activity is gone, so
            // retryRecording checks isDestroyed first.
            transcriptionText.postDelayed(() -> retryRecording(), 3000);
        } else {
            showError(getString(it.mirko.transcriber.R.string.a_no_server));
        }
    }

    @Override
    public void bindViews() {
        fileTooLongContainer = findViewById(it.mirko.transcriber.R.id.fileTooLong);
        fileTooLongText = findViewById(it.mirko.transcriber.R.id.fileTooLongText);
        fileTooLongContainer.setVisibility(View.GONE);
        adContainer = findViewById(it.mirko.transcriber.R.id.adContainer);
        nativeContainer = findViewById(it.mirko.transcriber.R.id.nativeContainer);
        backgroundAlpha = findViewById(it.mirko.transcriber.R.id.backgroundAlpha);
        contentRoot = findViewById(android.R.id.content);
        favouriteLanguagesGroup = findViewById(it.mirko.transcriber.R.id.favouriteLanguagesContainer);
        chooseLanguageContainer = findViewById(it.mirko.transcriber.R.id.chooseLanguageContainer);
        rationaleContent = findViewById(it.mirko.transcriber.R.id.rationaleContent);
        rationaleText = findViewById(it.mirko.transcriber.R.id.rationaleContentText);
        rationaleButton = findViewById(it.mirko.transcriber.R.id.rationaleContentButton);
        statusContent = findViewById(it.mirko.transcriber.R.id.statusContent);
        loadingIndicator = findViewById(it.mirko.transcriber.R.id.loadingIndicator);
        loadingIndicator.setProgress(0);
        loadingIndicator.setSecondaryProgress(0);
        transcriptionContainer = findViewById(it.mirko.transcriber.R.id.transcriptionContainer);
        transcriptionScroll = findViewById(it.mirko.transcriber.R.id.transcriptionScroll);
        transcriptionText = findViewById(it.mirko.transcriber.R.id.transcriptionText);
        currentLanguageText = findViewById(it.mirko.transcriber.R.id.currentLanguage);
        notSupportedContainer = findViewById(it.mirko.transcriber.R.id.notSupported);
        notGooglePlayContainer = findViewById(it.mirko.transcriber.R.id.notGooglePlay);

        notGooglePlayContainer.setVisibility(View.GONE);

        MaterialButton googlePlayButton = findViewById(it.mirko.transcriber.R.id.action_download_from_google);
        googlePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=it.mirko.transcriber"));
                startActivity(intent);
            }
        });

        actionContainer = findViewById(it.mirko.transcriber.R.id.actionContainer);
        actionChipsGroup = findViewById(it.mirko.transcriber.R.id.actionChipsContainer);
        spacer = findViewById(it.mirko.transcriber.R.id.spacer);
        saveAction = findViewById(it.mirko.transcriber.R.id.action_save);
        copyAction = findViewById(it.mirko.transcriber.R.id.action_copy);
        shareAction = findViewById(it.mirko.transcriber.R.id.action_share);
        translateRevealAction = findViewById(it.mirko.transcriber.R.id.action_translate_reveal);
        translateButton = findViewById(it.mirko.transcriber.R.id.action_translate);
        translateGroup = findViewById(it.mirko.transcriber.R.id.translate_group);
        actionIcons = findViewById(it.mirko.transcriber.R.id.action_icons);
        recordRepository = ((TranscriberCore) getApplicationContext()).getFileManager();
        transcribeButton = findViewById(it.mirko.transcriber.R.id.action_transcribe);

        loadNativeAd();

    }

    @Override
    public void onLanguageUnsupported() {
        debugLog("not supported");
        notSupportedContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFileTooLong(int maxSeconds) {
        fileTooLongContainer.setVisibility(View.VISIBLE);
        // The maximum duration in seconds is formatted into the localized message.
        fileTooLongText.setText(String.format(Locale.getDefault(), getString(it.mirko.transcriber.R.string.file_too_long), maxSeconds));
    }

    @Override
    public void onNoResponse(int id) {
        showError(getString(it.mirko.transcriber.R.string.a_no_response));
    }

    @Override
    public void setupUi() {
        languageMapper = new LanguageMapper(this);
        // content starts off-screen until the enter animation slides it in
        hiddenTranslationY = 2000f;
        contentRoot.setTranslationY(hiddenTranslationY);
        rationaleContent.setAlpha(0);

        rationaleButton.setOnClickListener(this);

        chooseLanguageContainer.setVisibility(View.GONE);
        buildLanguageChips();

        transcriptionText.setText(null);
        notSupportedContainer.setVisibility(View.GONE);

        saveAction.setOnClickListener(this);
        copyAction.setOnClickListener(this);
        shareAction.setOnClickListener(this);
        
        TooltipCompat.setTooltipText(saveAction, getResources().getText(it.mirko.transcriber.R.string.a_save));
        TooltipCompat.setTooltipText(copyAction, getResources().getText(it.mirko.transcriber.R.string.a_copy));
        TooltipCompat.setTooltipText(shareAction, getResources().getText(it.mirko.transcriber.R.string.a_share));
        TooltipCompat.setTooltipText(translateRevealAction, getResources().getText(it.mirko.transcriber.R.string.a_translate));

        saveAction.setVisibility(preferences.isAutoSave() ? View.GONE : View.VISIBLE);

        translateRevealAction.setOnClickListener(this);
        translateButton.setOnClickListener(this);

        transcribeButton.setOnClickListener(this);

        translateGroup.setAlpha(0);

        buildTranslationChips();

        // These flags lay the content out behind the status and navigation bars. The insets
        // listener below then supplies the needed spacing.
        findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (View v, WindowInsetsCompat windowInsets) -> applyWindowInsets(v, windowInsets));

    }

    @Override
    public void onNoConnection(int id) {
        showError(getString(it.mirko.transcriber.R.string.a_no_connection));
    }

    @Override
    public void onTranscriptionFinished(String text, String filePath, int id) {
        hideStatus();
        transcriptionContainer.setVisibility(View.VISIBLE);
        animateLayoutChange();
        // Results from the service or the translator close the translation panel state, so back
        // leaves the activity again.
        translateRevealed = false;
    }

    @Override
    public void onTimeout(int id) {
        showError(getString(it.mirko.transcriber.R.string.a_timeout));
    }

    @Override
    public void onTranscriptionUpdate(String text, int id) {
        hideStatus();
        transcriptionText.setScaleEnabled(true);
        transcriptionText.setTextIsSelectable(true);
        transcriptionContainer.setVisibility(View.VISIBLE);
        transcriptionText.setText(text);
        storeRecording(text);
        showActionIcons();
        spacer.setVisibility(View.GONE);
        animateLayoutChange();
    }

    @Override
    public void resetStatus(int id) {
        // Clearing this allows showError to display the next error.
        errorShown = false;
        statusContent.setAlpha(1);
        statusContent.setVisibility(View.VISIBLE);
        transcriptionText.setScaleEnabled(false);
        transcriptionText.setTextIsSelectable(false);
        animateLayoutChange();
    }

    @Override
    public void onTranscriptionResult(String text, int id) {
        hideStatus();
        transcriptionContainer.setVisibility(View.VISIBLE);
        transcriptionText.setText(text);
        animateLayoutChange();
        translateRevealed = false;

    }

    @Override
    public int getLayoutId() {
        return it.mirko.transcriber.R.layout.v4_activity_transcription;
    }

    @Override
    public void onAnimateExit() {
        debugLog("animate exit");
        // The background fades first. The content fades out and slides back to hiddenTranslationY
        // only after that fade ends.
        backgroundAlpha.animate().setDuration(animationDuration).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contentRoot.animate().setDuration(animationDuration).alpha(0).translationY(hiddenTranslationY).setInterpolator(new ExitInterpolator());
            }
        });
    }

    @Override
    public void onPermissionRationale() {
        debugLog("permission rationale");
        needsPermission = true;
        rationaleVisible = true;
    }

    @Override
    public void onPermissionDenied() {
        debugLog("permission denied");
        needsPermission = true;
        rationaleVisible = true;
        permanentlyDenied = true;
    }

    @Override
    public void finish() {
        super.finish();
        debugLog("finished");
    }

    @Override
    public void onPermissionGranted(String requestedPath, boolean isNewRecord) {
        debugLog("permission granted");

        hidePermissionRationale();

        // In background mode, the service is started 300 ms later and the activity closes at once.
        // Otherwise transcription starts here after 1200 ms. For an existing record, the language
        // chooser is shown first, and its transcribe button calls back here with isNewRecord true.
        if (isNewRecord) {
            if (preferences.isBackgroundMode()) {
                Handler handler = new Handler();
                handler.postDelayed(() -> startTranscriptionService(), 300);
                onBackPressed();
                return;
            } else {
                statusContent.setVisibility(View.VISIBLE);
                chooseLanguageContainer.setVisibility(View.GONE);
                Handler handler = new Handler();
                handler.postDelayed(() -> startTranscriptionEngine(), 1200);

            }
        } else {
            chooseLanguageContainer.setVisibility(View.VISIBLE);
        }
        currentLanguageText.setText(preferences.getCurrentLanguage());
        animateLayoutChange();
    }

    @Override
    public void onBackPressed() {
        // While the translation panel is open, back collapses it and restores the action icons
        // instead of leaving the activity.
        if (translateRevealed) {
            translateRevealed = false;
            translateGroup.setVisibility(View.GONE);
            actionIcons.setVisibility((View.VISIBLE));
            actionIcons.setAlpha(1);
            animateLayoutChange();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case it.mirko.transcriber.R.id.action_save:
                // pendingText is cleared after saving, so a second tap reports that the text is
                // already saved instead of storing a duplicate.
                if (pendingText != null) {
                    Snackbar snackbar = Snackbar.make(v, getString(it.mirko.transcriber.R.string.record_saved), Snackbar.LENGTH_SHORT);
                    snackbar.setAnchorView(it.mirko.transcriber.R.id.adContainer);
                    snackbar.show();
                    recordRepository.save(new HistoryItem(pendingText, System.currentTimeMillis()));
                    pendingText = null;
                    saveAction.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            saveAction.setVisibility(View.GONE);
                            animateLayoutChange();
                        }
                    });
                } else {
                    Snackbar snackbar = Snackbar.make(v, "already saved", Snackbar.LENGTH_SHORT);
                    snackbar.setAnchorView(it.mirko.transcriber.R.id.adContainer);
                    snackbar.show();
                }
                break;
            case it.mirko.transcriber.R.id.rationaleContentButton:
                // needsPermission is cleared before the settings screen opens. onResume sets it
                // back to true.
                if (permanentlyDenied) {
                    needsPermission = false;
                    openAppSettings();
                } else {
                    requestPermission();
                }
                break;
            case it.mirko.transcriber.R.id.action_share:
                TextActions.share(this, transcriptionText.getText().toString());
                break;
            case it.mirko.transcriber.R.id.action_translate:
                actionIcons.setVisibility((View.VISIBLE));
                translateGroup.setVisibility(View.GONE);
                actionIcons.setAlpha(1);
                animateLayoutChange();
                // The status view is shown again while the translation runs. The request id -1 is
                // the same value passed to resetStatus here.
                resetStatus(-1);
                Translator task = new Translator(lastLanguageCode, preferences, transcriptionText.getText().toString());
                task.setRequestId(-1);
                task.setListener(this);
                task.start();
                Log.e(TAG, "onClick: last code " + lastLanguageCode);
                break;
            case it.mirko.transcriber.R.id.action_copy:
                TextActions.copy(this, transcriptionText.getText().toString(), adContainer);
                break;
            case it.mirko.transcriber.R.id.action_translate_reveal:
                translateRevealed = true;
                // The translation panel is shown only after the icons have faded out. The two rows
                // then swap places.
                actionIcons.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        translateGroup.setVisibility(View.VISIBLE);
                        actionIcons.setVisibility(View.GONE);
                        translateGroup.animate().alpha(1);
                        animateLayoutChange();
                    }
                });
                break;
            case it.mirko.transcriber.R.id.action_transcribe:
                if (preferences.isBackgroundMode()) {
                    onPermissionGranted(audioPath, true);
                    // The content slides up by its own height while the activity closes.
                    contentRoot.animate().translationY(-contentRoot.getHeight());
                } else {
                    // The chooser fades out before transcription starts, so the two views are not
                    // shown together.
                    chooseLanguageContainer.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            onPermissionGranted(audioPath, true);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfigurationChanged: is portrait = " + (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT));
    }

    @Override
    public void onFatalError(String errorMessage) {
        // The error message is offered for sharing before the activity closes.
        TextActions.share(this, errorMessage);
        finish();
    }

    @Override
    public void onDestroy() {
        // The engine may be null if transcription never started.
        if (transcriptionEngine != null) {
            transcriptionEngine.release();
        }
        Log.e(TAG, "onDestroy: ad destroyed");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause: ad pause");
        // The receiver registered in onResume is removed here, so it is active only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ad resume");
        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, new IntentFilter("local_ad"));
        needsPermission = true;
    }
}
