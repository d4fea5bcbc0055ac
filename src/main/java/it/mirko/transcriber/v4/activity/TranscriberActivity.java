package it.mirko.transcriber.v4.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import it.mirko.transcriber.R;
import translation.Translator;
import service.TranscriptionLauncher;
import it.mirko.transcriber.v3.core.TranscriberCore;
import base.BaseActivity;

import ads.NativeAdLoader;
import data.FileManager;
import data.HistoryItem;
import recognition.Transcriber;
import language.LanguageMapper;
import core.app.kit.features.billing.BillingManager;
import util.TextActions;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This screen runs one transcription, shows its progress and result, and offers save, copy, share
 * and translate. It listens to the transcription engine, the translator and billing.
 */
public class TranscriberActivity extends BaseActivity implements View.OnClickListener,
        Transcriber.TranscriptionEngineListener, Translator.ConnectionListener,
        BillingManager.PurchaseListener, BillingManager.PurchaseStateListener {

    // reloads the ads when a "local_ad" broadcast arrives
    private final BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("AdsDe", "onReceive: ");
            adManager.load();
        }
    };
    private ViewGroup adContainer;
    private NativeAdLoader adManager;
    private ViewGroup nativeAdContainer;

    // top-level views
    private View backgroundAlphaView;
    private float translationOffset;
    private CardView contentCard;
    private ViewGroup rationaleContent;
    private TextView rationaleContentText;
    private MaterialButton rationaleContentButton;
    private ViewGroup statusContent;
    private LinearProgressIndicator loadingIndicator;
    private int totalSteps;
    private ViewGroup transcriptionContainer;
    private ScrollView transcriptionScroll;
    private TextView transcriptionText;
    private ViewGroup actionContainer;
    private ChipGroup actionChipsContainer;
    private Space spacer;
    private ViewGroup saveAction;
    private ViewGroup copyAction;
    private ViewGroup shareAction;
    private ViewGroup translateRevealAction;
    private MaterialButton translateAction;
    private ViewGroup notSupportedContainer;
    private ViewGroup notGooglePlayContainer;
    private ViewGroup translateGroup;
    private ViewGroup actionIcons;

    private MaterialButton transcribeAction;
    private ViewGroup chooseLanguageContainer;
    private ChipGroup favouriteLanguagesContainer;

    // backend
    private BillingManager speechRecognizer;
    private boolean canRetry = true;
    private boolean rationaleVisible = false;
    private boolean rationaleActionEnabled = false;
    private boolean autoStart = true;
    private Transcriber transcriptionEngine;
    private boolean progressActive = false;
    private boolean translatedRevealed = false;
    private String lastLanguageCode;
    private FileManager history;
    private String pendingText;
    private LanguageMapper languageResolver;

    @Override
    public void setupViews() {
        languageResolver = new LanguageMapper(this);
        translationOffset = getResources().getDimension(R.dimen.keyline);
        // The card starts transparent and moved down by one keyline. onAnimateEnter brings it into
        // place, and onAnimateExit returns it here.
        contentCard.setAlpha(0f);
        contentCard.setTranslationY(translationOffset);
        rationaleContent.setAlpha(0f);
        rationaleContentButton.setOnClickListener(this);
        chooseLanguageContainer.setVisibility(View.GONE);
        populateFavouriteChips();
        transcriptionText.setText(null);
        notSupportedContainer.setVisibility(View.GONE);
        saveAction.setOnClickListener(this);
        copyAction.setOnClickListener(this);
        shareAction.setOnClickListener(this);
        TooltipCompat.setTooltipText(saveAction, getResources().getText(R.string.a_save));
        TooltipCompat.setTooltipText(copyAction, getResources().getText(R.string.a_copy));
        TooltipCompat.setTooltipText(shareAction, getResources().getText(R.string.a_share));
        TooltipCompat.setTooltipText(translateRevealAction,
                getResources().getText(R.string.a_translate));
        // With auto-save on, nothing is ever pending, so the save button starts hidden.
        saveAction.setVisibility(settings.isAutoSave() ? View.GONE : View.VISIBLE);
        translateRevealAction.setOnClickListener(this);
        translateAction.setOnClickListener(this);
        transcribeAction.setOnClickListener(this);
        // The translate panel starts transparent so that the fade-in in the reveal handler begins
        // from 0.
        translateGroup.setAlpha(0f);
        populateLanguageChips();
    }

    @Override
    public void bindViews() {
        adContainer = findViewById(R.id.adContainer);
        nativeAdContainer = findViewById(R.id.nativeContainer);
        backgroundAlphaView = findViewById(R.id.backgroundAlpha);
        contentCard = findViewById(R.id.content);
        favouriteLanguagesContainer = findViewById(R.id.favouriteLanguagesContainer);
        chooseLanguageContainer = findViewById(R.id.chooseLanguageContainer);
        rationaleContent = findViewById(R.id.rationaleContent);
        rationaleContentText = findViewById(R.id.rationaleContentText);
        rationaleContentButton = findViewById(R.id.rationaleContentButton);
        statusContent = findViewById(R.id.statusContent);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        // Both bars start at 0 so the first animation begins at the bottom.
        loadingIndicator.setProgress(0);
        loadingIndicator.setSecondaryProgress(0);
        transcriptionContainer = findViewById(R.id.transcriptionContainer);
        transcriptionScroll = findViewById(R.id.transcriptionScroll);
        transcriptionText = findViewById(R.id.transcriptionText);
        notSupportedContainer = findViewById(R.id.notSupported);
        notGooglePlayContainer = findViewById(R.id.notGooglePlay);
        notGooglePlayContainer.setVisibility(View.GONE);
        MaterialButton download = findViewById(R.id.action_download_from_google);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
                startActivity(browser);
            }
        });
        actionContainer = findViewById(R.id.actionContainer);
        actionChipsContainer = findViewById(R.id.actionChipsContainer);
        spacer = findViewById(R.id.spacer);
        saveAction = findViewById(R.id.action_save);
        copyAction = findViewById(R.id.action_copy);
        shareAction = findViewById(R.id.action_share);
        translateRevealAction = findViewById(R.id.action_translate_reveal);
        translateAction = findViewById(R.id.action_translate);
        translateGroup = findViewById(R.id.translate_group);
        actionIcons = findViewById(R.id.action_icons);
        TranscriberCore applicationContext = (TranscriberCore) getApplicationContext();
        history = applicationContext.getHistoryDatabase();
        transcribeAction = findViewById(R.id.action_transcribe);

        // The billing manager kept in speechRecognizer receives purchase events here and activity
        // results in onActivityResult.
        speechRecognizer = applicationContext.getBillingManager();
        speechRecognizer.setPurchaseListener(this);
        speechRecognizer.setPurchaseStateListener(this);
        adManager = new NativeAdLoader(TranscriberActivity.this, adConfig, nativeAdContainer, adContainer);
        adManager.load();
    }

    /**
     * Text already found in history is neither saved again nor held. With auto-save on, new text
     * is stored at once. Otherwise it waits in pendingText for the save button.
     */
    private void storePendingText(String text) {
        if (history.findByText(text, null) == null) {
            if (settings.isAutoSave()) {
                history.save(new HistoryItem(text, System.currentTimeMillis()));
            } else {
                pendingText = text;
            }
        }
        // The save button is shown only while unsaved text is waiting.
        saveAction.setVisibility(pendingText == null ? View.GONE : View.VISIBLE);
    }

    private void animateLayout() {
        TransitionManager.beginDelayedTransition(contentCard);
    }

    private void fadeOutRationale() {
        // Only a rationale that was shown is faded out.
        if (rationaleVisible) {
            rationaleContent.animate().setDuration(150).alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            rationaleContent.setVisibility(View.GONE);
                            animateLayout();
                        }
                    });
        }
    }

    private void populateLanguageChips() {
        // The setting is split on exactly ", ", so entries joined any other way stay in one chip.
        List<String> languages = Arrays.asList(settings.getTranslationLanguages().split(", "));
        for (int i = 0; i < languages.size(); i++) {
            final Chip chip = new Chip(this);
            chip.setText(languages.get(i));
            chip.setCheckable(true);
            chip.setClickable(true);
            chip.setFocusable(true);
            // The first chip starts checked, and its code becomes lastLanguageCode. That lets
            // translate work before any chip is tapped.
            chip.setChecked(i == 0);
            if (i == 0) {
                lastLanguageCode = languageResolver.getCode(chip.getText().toString());
            }
            chip.setChipBackgroundColor(ContextCompat.getColorStateList(this, R.color.chip_color_state));
            chip.setCheckedIconVisible(false);
            chip.setTextColor(ContextCompat.getColorStateList(this, R.color.chip_text_color_state));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lastLanguageCode = languageResolver.getCode(chip.getText().toString());
                    // Clearing the group and then checking the tapped chip keeps exactly one chip
                    // checked, even when the same chip is tapped twice.
                    actionChipsContainer.clearCheck();
                    chip.setChecked(true);
                }
            });
            actionChipsContainer.addView(chip);
        }
    }

    private void populateFavouriteChips() {
        List<String> languages = Arrays.asList(settings.getFavouriteLanguages().split(", "));
        for (int i = 0; i < languages.size(); i++) {
            final Chip chip = new Chip(this);
            chip.setCheckable(true);
            chip.setClickable(true);
            chip.setFocusable(true);
            chip.setText(languages.get(i));
            chip.setChipBackgroundColor(ContextCompat.getColorStateList(this, R.color.chip_color_state));
            chip.setCheckedIconVisible(false);
            chip.setTextColor(ContextCompat.getColorStateList(this, R.color.chip_text_color_state));
            // Only a chip whose text equals the stored selected language starts checked. If none
            // match, none are checked.
            if (languages.get(i).equals(settings.getSelectedLanguage())) {
                chip.setChecked(true);
            }
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favouriteLanguagesContainer.clearCheck();
                    // The tapped language is stored in settings, so the choice outlasts this
                    // screen.
                    settings.setSelectedLanguage(chip.getText().toString());
                    chip.setChecked(true);
                }
            });
            favouriteLanguagesContainer.addView(chip);
        }
    }

    /**
     * The bar works at a scale of 1000 per step so the animation can move smoothly between whole
     * steps. The caller sets the max to total * 1000 and the raw progress to the previous step.
     * For example, with total 5 and step 3, the max is 5000 and the bar animates from 2000 to
     * 3000.
     */
    private void animateProgress(int progress) {
        ValueAnimator animator = ObjectAnimator.ofInt(loadingIndicator.getProgress() * 1000,
                progress * 1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                loadingIndicator.setProgress((Integer) valueAnimator.getAnimatedValue());
                // The secondary bar runs one hundredth of the max ahead of the primary and is
                // capped at the max. With a max of 5000 it leads by 50.
                loadingIndicator.setSecondaryProgress(Math.min(loadingIndicator.getMax(),
                        loadingIndicator.getProgress() + loadingIndicator.getMax() / 100));
            }
        });
        animator.setDuration(1000);
        animator.start();
    }

    private void showError(String message) {
        hideStatus();
        transcriptionContainer.setVisibility(View.VISIBLE);
        transcriptionText.setText(message);
        animateLayout();
        Snackbar snackbar = Snackbar.make(transcriptionText, message,
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAnchorView(R.id.adContainer);
        snackbar
                .setAction(getString(R.string.a_try_again), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry hides the error text, shows the status again, and restarts the
                        // transcription after one second.
                        transcriptionContainer.setVisibility(View.GONE);
                        showStatus(-1);
                        animateLayout();
                        transcriptionText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startTranscription(source, true);
                            }
                        }, 1000);
                    }
                });
        snackbar.show();
    }

    private void hideStatus() {
        // The view becomes GONE only after the fade, so the layout change runs after it has
        // vanished.
        statusContent.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                statusContent.setVisibility(View.GONE);
                animateLayout();
            }
        });
    }

    private void scrollToBottom() {
        final Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) transcriptionText
                        .getLayoutParams();
                int containerHeight = transcriptionScroll.getHeight();
                int textViewHeight = transcriptionText.getHeight();
                int verticalMargins = lp.topMargin + lp.bottomMargin;
                // This is how far the text overflows the scroll view. For example, 900 px of text
                // plus 32 px of margins in a 600 px container overflows by 332, and the scroll
                // target becomes twice that, 664. When the text fits, nothing scrolls.
                int textFitToContainer = textViewHeight + verticalMargins - containerHeight;
                if (textFitToContainer > 0) {
                    ValueAnimator animator = ObjectAnimator.ofInt(transcriptionScroll, "scrollY",
                            textFitToContainer * 2);
                    animator.setStartDelay(0);
                    animator.setDuration(1000);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                }
            }
        };
        // The one-second delay gives the new text time to be laid out, so the heights read inside
        // the runnable are current.
        transcriptionScroll.postDelayed(scrollRunnable, 1000);
    }

    private void showActionContainer() {
        actionContainer.setVisibility(View.VISIBLE);
    }

    private void showPermissionRationale() {
        statusContent.setVisibility(View.GONE);
        // The rationale shows only after onPermissionRationale or onPermissionDenied has set
        // rationaleVisible. The denied text and button label replace the layout's text only after
        // a denial.
        if (rationaleVisible) {
            rationaleContent.setVisibility(View.VISIBLE);
            String deniedText = getResources().getString(R.string.permission_denied);
            String deniedButtonText = getResources().getString(R.string.permission_denied_button);
            if (rationaleActionEnabled) {
                rationaleContentText.setText(deniedText);
                rationaleContentButton.setText(deniedButtonText);
            }
            rationaleContent.animate().alpha(1f);
            animateLayout();
        }
    }

    @Override
    public void showNoServerError(int requestCode) {
        showError(getString(R.string.a_no_server));
    }

    @Override
    public void onConnectionFailed(String language, String text, int requestCode) {
        hideStatus();
        transcriptionContainer.setVisibility(View.VISIBLE);
        Snackbar snackbar =
                Snackbar.make(transcriptionText,
                        getString(R.string.a_no_connection), Snackbar.LENGTH_LONG);
        snackbar.setAnchorView(R.id.adContainer);
        snackbar.setAction(getString(R.string.a_try_again),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showStatus(-1);
                                // Retry translates whatever text is on screen at the time of the
                                // tap, to the language in lastLanguageCode.
                                Translator task = new Translator(lastLanguageCode,
                                        settings, transcriptionText.getText().toString());
                                task.setListener(TranscriberActivity.this);
                                task.start();
                            }
                        });
        snackbar.show();
        animateLayout();
        // Resetting the flag lets the next back press leave the screen instead of closing the
        // translate panel.
        translatedRevealed = false;
    }

    @Override
    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        TranscriberCore.loggingEnabled = enabled;
    }

    @Override
    public void showNotGooglePlay() {
        notGooglePlayContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPermissionDenied() {
        logEvent("permission denied");
        canRetry = true;
        rationaleVisible = true;
        rationaleActionEnabled = true;
    }

    @Override
    public void showStatus(int requestCode) {
        // Alpha is reset because hideStatus leaves the view at 0. Without this, a view made
        // visible again would stay transparent.
        statusContent.setAlpha(1);
        statusContent.setVisibility(View.VISIBLE);
        animateLayout();
    }

    @Override
    public void startTranscription(String path, boolean autoStart) {
        logEvent("permission granted");
        fadeOutRationale();
        if (autoStart) {
            // In background mode, the launch is scheduled 300 ms ahead and the screen is closed
            // right away. The return skips animateLayout on a closing screen.
            if (settings.isBackgroundMode()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TranscriptionLauncher launcher = new TranscriptionLauncher();
                        launcher.setLanguages(settings.getTranslationLanguages());
                        launcher.setAutoSave(settings.isAutoSave());
                        launcher.launch(TranscriberActivity.this, source, inputSource);
                    }
                }, 300);
                onBackPressed();
                return;
            } else {
                statusContent.setVisibility(View.VISIBLE);
                chooseLanguageContainer.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Any earlier engine is released before a new one is made, so only one
                        // engine is ever held. A retry from showError goes through here again.
                        if (transcriptionEngine != null) {
                            transcriptionEngine.release();
                        }
                        transcriptionEngine = new Transcriber(TranscriberActivity.this);
                        transcriptionEngine.setVerbose(false);
                        // This reads the field this.autoStart, not the parameter.
                        transcriptionEngine.setAdsEnabled(TranscriberActivity.this.autoStart);
                        transcriptionEngine.setListener(TranscriberActivity.this);
                        transcriptionEngine.start(source);
                    }
                }, 1200);
            }
        } else {
            // Without autoStart, the language chooser is shown and the work waits for the
            // transcribe button.
            chooseLanguageContainer.setVisibility(View.VISIBLE);
        }
        animateLayout();
    }

    @Override
    public void shareAndFinish(String text) {
        TextActions.share(this, text);
        finish();
    }

    @Override
    public void onPermissionRationale() {
        logEvent(("permission rationale"));
        canRetry = true;
        rationaleVisible = true;
    }

    @Override
    public void onProgressUpdate(int progress, int total, String intermediateValue,
                                 int requestCode) {
        progressActive = true;
        totalSteps = total;
        logEvent((progress + "/" + total));
        transcriptionContainer.setVisibility(View.VISIBLE);
        transcriptionText.setText(intermediateValue);
        // The max must be set before the progress, because a progress above the max would be
        // clamped. At this point the progress is raw and unscaled, and animateProgress multiplies
        // it by 1000 to get its starting point. Keep the order: max, then progress - 1, then
        // animateProgress.
        loadingIndicator.setMax(total * 1000);
        loadingIndicator.setProgress(progress - 1);
        animateProgress(progress);
        scrollToBottom();
        animateLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on so the billing flow started from this screen can finish.
        speechRecognizer.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResultReady(String finalResult, int requestCode) {
        hideStatus();
        transcriptionContainer.setVisibility(View.VISIBLE);
        transcriptionText.setText(finalResult);
        // The final text goes through the same history check as partial results, so a repeat is
        // not held twice.
        storePendingText(finalResult);
        showActionContainer();
        spacer.setVisibility(View.GONE);
        animateLayout();
    }

    @Override
    public void finish() {
        super.finish();
        logEvent(("finished"));
    }

    @Override
    public void onPartialResult(String partialResult, int requestCode) {
        // After step updates, completion is logged as total/total. Without step updates, nothing
        // is logged.
        if (progressActive) {
            logEvent((totalSteps + "/" + totalSteps));
        }
        hideStatus();
        transcriptionContainer.setVisibility(View.VISIBLE);
        transcriptionText.setText(partialResult);
        storePendingText(partialResult);
        scrollToBottom();
        showActionContainer();
        spacer.setVisibility(View.GONE);
        animateLayout();
    }

    @Override
    public void onBackPressed() {
        // While the translate panel is open, the first back press only closes it and restores the
        // action icons. Only a later press leaves the screen.
        if (translatedRevealed) {
            translatedRevealed = false;
            translateGroup.setVisibility(View.GONE);
            actionIcons.setVisibility(View.VISIBLE);
            actionIcons.setAlpha(1f);
            animateLayout();
        } else {
            super.onBackPressed();
        }
    }

    // event handlers
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rationaleContentButton:
                // rationaleActionEnabled is set only by onPermissionDenied. In that state the
                // button opens the app settings instead of asking again. canRetry goes back to
                // true in onResume.
                if (rationaleActionEnabled) {
                    canRetry = false;
                    openAppSettings();
                } else {
                    requestPermission();
                }
                break;
            case R.id.action_save:
                // pendingText is null after a save and when auto-save already stored the text, so
                // a second tap only reports that it is saved.
                if (pendingText != null) {
                    Snackbar snackbar = Snackbar.make(view, getString(R.string.record_saved), Snackbar
                            .LENGTH_SHORT);
                    snackbar.setAnchorView(R.id.adContainer);
                    snackbar.show();
                    // The pending text is cleared only after the save, so the button cannot store
                    // it twice.
                    history.save(new HistoryItem(pendingText, System.currentTimeMillis()));
                    pendingText = null;
                    saveAction.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            saveAction.setVisibility(View.GONE);
                            // Alpha is reset after the view is hidden, so the button is fully
                            // visible the next time it is shown.
                            saveAction.setAlpha(1f);
                            animateLayout();
                        }
                    });
                } else {
                    Snackbar snackbar = Snackbar.make(view, ("already saved"), Snackbar.LENGTH_SHORT);
                    snackbar.setAnchorView(R.id.adContainer);
                    snackbar.show();
                }
                break;
            case R.id.action_translate:
                // The translate panel folds back into the icons before the request starts. The
                // status view stands in for the result until a callback arrives.
                actionIcons.setVisibility(View.VISIBLE);
                translateGroup.setVisibility(View.GONE);
                actionIcons.setAlpha(1f);
                animateLayout();
                showStatus(-1);
                Translator task = new Translator(lastLanguageCode, settings,
                        transcriptionText.getText().toString());
                task.setRequestId(-1);
                task.setListener(this);
                task.start();
                Log.e(tag, "onClick: last code " + lastLanguageCode);
                break;
            case R.id.action_copy:
                TextActions.copy(this, transcriptionText.getText().toString(), adContainer);
                break;
            case R.id.action_share:
                TextActions.share(this, transcriptionText.getText().toString());
                break;
            case R.id.action_translate_reveal:
                // The flag is set before the fade starts, so back works during the animation too.
                translatedRevealed = true;
                actionIcons.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        translateGroup.setVisibility(View.VISIBLE);
                        actionIcons.setVisibility(View.GONE);
                        translateGroup.animate().alpha(1f);
                        animateLayout();
                    }
                });
                break;
            case R.id.action_transcribe:
                // In background mode, the card slides up by its own height while
                // startTranscription closes the screen. Otherwise the transcription starts only
                // when the chooser's fade has ended.
                if (settings.isBackgroundMode()) {
                    startTranscription(source, true);
                    contentCard.animate()
                            .translationY(-contentCard.getHeight());
                } else {
                    chooseLanguageContainer.animate().alpha(0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    startTranscription(source, true);
                                }
                            });
                }
                break;
        }
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onTextResult(String result, int requestCode) {
        hideStatus();
        transcriptionContainer.setVisibility(View.VISIBLE);
        transcriptionText.setText(result);
        animateLayout();
        translatedRevealed = false;
    }

    @Override
    public void onNotSupported() {
        logEvent("not supported");
        notSupportedContainer.setVisibility(View.VISIBLE);
    }

    // the engine's length limit, which the earlier engine did not tell: shown like the other errors
    @Override
    public void onFileTooLong(int maxSeconds) {
        showError(String.format(Locale.getDefault(), getString(R.string.file_too_long), maxSeconds));
    }

    @Override
    public void onTimeout(int requestCode) {
        showError(getString(R.string.a_timeout));
    }

    @Override
    public void onNoResponse(int requestCode) {
        showError(getString(R.string.a_no_response));
    }

    @Override
    public void onNoConnection(int requestCode) {
        showError(getString(R.string.a_no_connection));
    }

    @Override
    public void onDestroy() {
        // The engine is released when the screen is destroyed. It is null if no transcription
        // started.
        if (transcriptionEngine != null) {
            transcriptionEngine.release();
        }
        Log.e(tag, "onDestroy: ad destroyed");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.e(tag, "onPause: ad pause");
        // This pairs with the registration in onResume, so ad reload broadcasts are handled only
        // while the screen is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(tag, "onResume: ad resume");
        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, new IntentFilter("local_ad"));
        // Coming back, for example from the app settings opened by the rationale button, allows
        // another retry.
        canRetry = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onAnimateEnter() {
        backgroundAlphaView.animate().alpha(settings.getBackgroundAlpha());
        contentCard.animate().alpha(1f).translationY(0);
        // The rationale is shown as part of entering, after the card animation has begun.
        showPermissionRationale();
        logEvent(("animate enter"));
    }

    @Override
    public void onAnimateExit() {
        logEvent(("animate exit"));
        backgroundAlphaView.animate().alpha(0f);
        contentCard.animate().alpha(0f).translationY(translationOffset);
    }

    @Override
    public int getLayoutId() {
        return R.layout.v4_activity_transcription;
    }

}
