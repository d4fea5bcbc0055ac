package it.mirko.transcriber.v3.activities.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.TransitionManager;

import analytics.PromoEvents;

import ads.NativeAdLoader;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.mirko.transcriber.R;
import it.mirko.transcriber.common.views.ObservableScrollView;
import it.mirko.transcriber.sub.SubscribeActivity;
import it.mirko.transcriber.v3.activities.settings.language.LanguageActivity2;
import it.mirko.transcriber.v3.activities.intro.OnboardingActivity;

import java.util.Locale;

import network.ConnectionMonitor;

import prefs.DeviceInfo;

import premium.PremiumStateWatcher;

/**
 * Settings screen backed by DeviceInfo. Premium-only options (background mode, window actions,
 * screen-off, speed limits) are checked first against connected and then against premium. Every
 * change ends in refreshViews, which rebuilds the whole screen from the stored settings.
 */
public class SettingsActivity2 extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener, ObservableScrollView.ElevationListener, ConnectionMonitor.Listener {
    private DeviceInfo settings;
    private int elevation;
    private ViewGroup connectionStatusContainer;
    private ViewGroup adsContainer;
    private TextView versionLabel;
    private ViewGroup chooseLanguageContainer;
    private TextView displayLanguage;
    private CheckBox chooseLanguageBeforeCheck;
    private ViewGroup favLanguagesContainer;
    private TextView displayLanguageMulti;
    private CheckBox autoSaveCheck;

    private ViewGroup nativeAdContainer;
    private RadioGroup uiModeGroup;
    private TextView displayUiOptions;
    private RadioGroup windowActionsGroup;
    private TextView displayLanguageTranslate;
    private ViewGroup quickLaunchContainer;
    private ViewGroup removeAdsContainer;
    private TextView displayAdPrice;
    private ViewGroup premiumContainer;
    private TextView displayPremiumPrice;
    private ViewGroup youArePremiumContainer;

    private ConnectionMonitor billing;
    private ViewGroup minSpeedContainer;
    private TextView minSpeedLabel;
    private ViewGroup maxSpeedContainer;
    private TextView maxSpeedLabel;
    private CheckBox screenOffCheck;

    private PremiumStateWatcher preferenceWatcher;

    /**
     * setupViews reloads showAds and premium from settings on every pass. connected starts false
     * and only onScrollVisibilityChanged changes it, so gated options are refused until that call
     * reports true.
     */
    private boolean showAds;
    private boolean premium;
    private boolean connected;

    private NativeAdLoader adLoader;
    /**
     * Holds the first ad that was shown. loadAds never loads another while it is set, and
     * onDestroy releases it.
     */
    private NativeAd nativeAd;

    /**
     * Registered for "local_ad" only between onResume and onPause. It only logs.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("AdsDe", "onReceive: do nothing");
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_settings);

        adLoader = new NativeAdLoader(this);
        preferenceWatcher = new PremiumStateWatcher(this);

        findViewById(R.id.ruppu_app).setOnClickListener(this::openRuppuApp);
        findViewById(R.id.trim_vocal).setOnClickListener(this::openTrimVocal);
        findViewById(R.id.weenet_app).setOnClickListener(this::openWifiManager);
        findViewById(R.id.wpa_app).setOnClickListener(this::openWpaTester);
        findViewById(R.id.beta_maniac_app).setOnClickListener(this::openBetaManiac);

        findViewById(R.id.insta_chip).setOnClickListener(this::openInstagramProfile);
        findViewById(R.id.insta_scarlett).setOnClickListener(this::openInstagramBand);
        findViewById(R.id.twitter_chip).setOnClickListener(this::openTwitter);

        bindViews();

        // settings must exist before observe below, because the watcher callback reaches
        // setupViews, which reads it.
        settings = new DeviceInfo(this);

        nativeAdContainer = findViewById(R.id.nativeContainer);

        final ViewGroup themeContainer = findViewById(R.id.themeContainer);
        final TextView themeSelected = findViewById(R.id.themeSelected);
        themeSelected.setText(themeName());
        themeContainer.setOnClickListener(this);

        // These flags lay the content out behind the status and navigation bars. The insets
        // listener below adds the lost space back as padding.
        findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> applyWindowInsets(view, insets));
        preferenceWatcher.observe(this::onPremiumStateChanged);
        billing = new ConnectionMonitor(this, this);
    }

    /**
     * The top, left and right insets come from all system bars, while the bottom comes from the
     * navigation bar only. The toolbar height and the vertical margin are added on top. For
     * example, a 24 px status bar, a 56 px toolbar and a 16 px margin give 96 px of top padding.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        final int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        final int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        final int left = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
        final int right = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right;

        final int actionBar = getResources().getDimensionPixelSize(R.dimen.wa_toolbar_height);
        final int padding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

        quickLaunchContainer.setPadding(left, top + actionBar + padding, right, bottom + padding);
        return insets;
    }


    /**
     * showAds is the inverse of the first flag. The screen is then rebuilt with the new values.
     */
    private void onPremiumStateChanged(boolean b, boolean premium, boolean hideAds) {
        showAds = !b;
        this.premium = premium;
        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("SettingsActivity2", "onResume: ");
        // Receiver and billing registration are paired with the unregister calls in onPause. They
        // must stay symmetric, or the receiver would be registered twice or not released.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("local_ad"));
        billing.register();
        refreshViews();
    }

    /**
     * Rebuilds every control from settings and runs again after each change, so it must stay
     * repeatable. CompoundButton.setChecked and RadioGroup.check do not notify listeners when the
     * value is unchanged, which keeps the listeners attached on earlier passes from looping back
     * here.
     */
    private void setupViews() {
        premium = settings.isPremium();
        showAds = !settings.isAdFree();
        final boolean shouldShowAd = !premium && !showAds;
        Log.e("SettingsActivity2", "setupViews: should I? " + shouldShowAd);
        if (shouldShowAd) {
            adsContainer.setVisibility(View.VISIBLE);
            loadAds();
        } else {
            adsContainer.setVisibility(View.GONE);
            nativeAdContainer.removeAllViews();
        }
        versionLabel.setText(String.format(Locale.getDefault(), "%s", getVersionName()));

        updateLanguageLabels();

        chooseLanguageBeforeCheck.setChecked(settings.isChooseLanguageBefore());
        chooseLanguageContainer.setVisibility(settings.isChooseLanguageBefore() ? View.GONE : View.VISIBLE);
        favLanguagesContainer.setVisibility(settings.isChooseLanguageBefore() ? View.VISIBLE : View.GONE);

        chooseLanguageBeforeCheck.setOnCheckedChangeListener(this);

        // For non-premium users, stored background mode and window action are forced back to their
        // defaults before the radio groups read them. Premium-only values therefore never survive
        // a refresh.
        if (!premium) {
            if (settings.isBackgroundMode()) settings.setBackgroundMode(false);
            if (settings.getWindowAction() != 0) settings.setWindowAction(0);
        }

        // On the first pass the listener is attached after check, so restoring the stored choice
        // does not act as a user change.
        uiModeGroup.check(settings.isBackgroundMode() ? R.id.backgroundMode : R.id.foregroundMode);
        uiModeGroup.setOnCheckedChangeListener(this);
        windowActionsGroup.check(getWindowActionId());
        windowActionsGroup.setOnCheckedChangeListener((radioGroup, i) -> onWindowActionChanged(radioGroup, i));
        // Opacity is stored as a fraction and shown as a whole percent, so 0.4 shows as "40%". The
        // cast truncates toward zero.
        displayUiOptions.setText(formatPercent((int) (settings.getOpacity() * 100)));

        autoSaveCheck.setChecked(settings.isAutoSaveHistory());
        autoSaveCheck.setOnCheckedChangeListener(this);

        removeAdsContainer.setVisibility(View.GONE);
        premiumContainer.setVisibility(premium ? View.GONE : View.VISIBLE);
        youArePremiumContainer.setVisibility(premium ? View.VISIBLE : View.GONE);

        premiumContainer.setOnClickListener(this::buy);

        // These indexes follow the child order in the layout. Reordering the radio buttons changes
        // which ones get the star.
        final RadioButton enabled = (RadioButton) uiModeGroup.getChildAt(1);
        final RadioButton transcribe = (RadioButton) windowActionsGroup.getChildAt(1);
        final RadioButton player = (RadioButton) windowActionsGroup.getChildAt(2);

        // Each button needs its own instance, since a stateful indicator drawable follows the
        // state of the single view it is attached to.
        final Drawable sphere = resolveAttrDrawable(new int[]{android.R.attr.listChoiceIndicatorSingle});
        final Drawable nsphere = resolveAttrDrawable(new int[]{android.R.attr.listChoiceIndicatorSingle});
        final Drawable psphere = resolveAttrDrawable(new int[]{android.R.attr.listChoiceIndicatorSingle});
        final Drawable dsphere = resolveAttrDrawable(new int[]{android.R.attr.listChoiceIndicatorMultiple});

        final Drawable pro = ContextCompat.getDrawable(this, R.drawable.ic_star);
        // The star only carries a color filter, so one instance is shared by every gated control.
        if (pro != null) pro.setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.SRC_IN);

        enabled.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, !premium ? pro : sphere, null);
        transcribe.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, !premium ? pro : nsphere, null);
        player.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, !premium ? pro : psphere, null);


        minSpeedContainer.setOnClickListener(this);
        maxSpeedContainer.setOnClickListener(this);

        // Locale.US keeps the decimal point as '.', so 1.5 shows as "1.50X" whatever the device
        // language.
        minSpeedLabel.setText(String.format(Locale.US, "%.2fX", settings.getMinSpeed()));
        maxSpeedLabel.setText(String.format(Locale.US, "%.2fX", settings.getMaxSpeed()));

        screenOffCheck.setChecked(settings.isScreenOffEnabled());
        screenOffCheck.setOnCheckedChangeListener(this);
        screenOffCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, !premium ? pro : dsphere, null);

        final View bug = findViewById(R.id.bugView);
        // The marker fades to full for premium users and to 0.2 otherwise, over 3 seconds.
        bug.animate().alpha(premium ? 1 : 0.2f).setDuration(3000);


        TransitionManager.beginDelayedTransition(quickLaunchContainer);
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Handles all three check boxes by view id.
        final int id = button.getId();
        if (id == R.id.screenOffEnabled) {
            // Connection is checked before premium, so an offline user sees the toast instead of
            // the subscribe screen.
            if (!connected) {
                Toast.makeText(this, getString(R.string.a_no_connection), Toast.LENGTH_SHORT).show();
                // Unchecking here calls this method again with checked false, so the stored value
                // is written only on the path below.
                screenOffCheck.setChecked(false);
                return;
            }
            if (!premium) {
                screenOffCheck.setChecked(false);
                buy(null);
                return;
            }
            settings.setScreenOffEnabled(checked);
        } else if (id == R.id.chooseLanguageBefore) {
            settings.setChooseLanguageBefore(checked);

            quickLaunchContainer.requestLayout();
            // The two language rows cross-fade over 150 ms. Their visibility is swapped only when
            // the fade ends, so the row that is leaving stays visible while it fades.
            favLanguagesContainer.animate().alpha(settings.isChooseLanguageBefore() ? 1 : 0).setDuration(150);
            chooseLanguageContainer.animate().alpha(settings.isChooseLanguageBefore() ? 0 : 1).setDuration(150).setListener(new AnimatorListenerAdapter() {     @Override     public void onAnimationEnd(Animator animation) {         super.onAnimationEnd(animation);         chooseLanguageContainer.setVisibility(settings.isChooseLanguageBefore() ? View.GONE : View.VISIBLE);         favLanguagesContainer.setVisibility(settings.isChooseLanguageBefore() ? View.VISIBLE : View.GONE);
                TransitionManager.beginDelayedTransition(quickLaunchContainer);
                Log.e("SettingsActivity2", "SLB: choose lang visibility " + chooseLanguageContainer.getVisibility());
                Log.e("SettingsActivity2", "SLB: choose langMulti visibility " + favLanguagesContainer.getVisibility());
            }
            });
            // After 300 ms the alphas are reset to the opposite values and faded again after a 150
            // ms delay. For example, when choose-before is on, the favourites row ends at alpha 1
            // and the single-language row ends at 0 and GONE.
            final Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chooseLanguageContainer.setAlpha(settings.isChooseLanguageBefore() ? 1 : 0);
                    favLanguagesContainer.setAlpha(settings.isChooseLanguageBefore() ? 0 : 1);

                    favLanguagesContainer.animate().alpha(settings.isChooseLanguageBefore() ? 1 : 0).setDuration(150).setStartDelay(150);
                    chooseLanguageContainer.animate().alpha(settings.isChooseLanguageBefore() ? 0 : 1).setDuration(150).setStartDelay(150).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            chooseLanguageContainer.setAlpha(settings.isChooseLanguageBefore() ? 0 : 1);
                            favLanguagesContainer.setAlpha(settings.isChooseLanguageBefore() ? 1 : 0);
                        }
                    });
                }
            }, 300);

        } else if (id == R.id.autoSaveHistory) {
            settings.setAutoSaveHistory(checked);

            // Sent with the context-wide sendBroadcast, not LocalBroadcastManager, so receivers of
            // this action must register through a Context.
            Intent intent = new Intent("ACTION_AUTO_SAVE_HISTORY");
            intent.putExtra("auto_save_broadcast", checked);
            sendBroadcast(intent);
        }
    }

    private int getWindowActionId() {
        // Stored codes: 0 none, 1 transcribe, 2 player. Any other value selects player.
        switch (settings.getWindowAction()) {
            case 1: {
                return R.id.windowActionsTranscribe;
            }
            case 0: {
                return R.id.windowActionsNone;
            }
            case 2:
            default: {
                return R.id.windowActionsPlayer;
            }
        }
    }

    private void onWindowActionChanged(RadioGroup radioGroup, int i) {
        if (radioGroup.getId() == R.id.windowActions) {
            if (i == R.id.windowActionsNone) {
                windowActionsGroup.check(R.id.windowActionsNone);
                settings.setWindowAction(0);
            } else if (i == R.id.windowActionsTranscribe) {
                // Gated like the check boxes: connection first, then premium.
                if (!connected) {
                    // Checking None here calls this handler again, which stores 0 and refreshes.
                    // This call then returns without a second refresh.
                    windowActionsGroup.check(R.id.windowActionsNone);
                    Toast.makeText(this, getString(R.string.a_no_connection), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!premium) {
                    windowActionsGroup.check(R.id.windowActionsNone);
                    buy(null);
                    return;
                }
                windowActionsGroup.check(R.id.windowActionsTranscribe);
                settings.setWindowAction(1);
            } else if (i == R.id.windowActionsPlayer) {
                if (!connected) {
                    windowActionsGroup.check(R.id.windowActionsNone);
                    Toast.makeText(this, getString(R.string.a_no_connection), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!premium) {
                    windowActionsGroup.check(R.id.windowActionsNone);
                    buy(null);
                    return;
                }
                windowActionsGroup.check(R.id.windowActionsPlayer);
                settings.setWindowAction(2);
            }
        }
        // Runs for every change, including the nested call made by a revert above.
        refreshViews();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Foreground is always allowed. Background mode goes through the same connection and
        // premium gates as the window actions.
        if (radioGroup.getId() == R.id.uiMode) {
            if (i == R.id.foregroundMode) {
                uiModeGroup.check(R.id.foregroundMode);
                settings.setBackgroundMode(false);
            } else if (i == R.id.backgroundMode) {
                if (!connected) {
                    uiModeGroup.check(R.id.foregroundMode);
                    Toast.makeText(this, getString(R.string.a_no_connection), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!premium) {
                    uiModeGroup.check(R.id.foregroundMode);
                    buy(null);
                    return;
                }
                uiModeGroup.check(R.id.backgroundMode);
                settings.setBackgroundMode(true);
            }
        }
        refreshViews();
    }

    private void bindViews() {
        connectionStatusContainer = findViewById(R.id.connectionStatus);
        adsContainer = findViewById(R.id.adsContainer);
        // This row is always hidden on this screen.
        findViewById(R.id.gdprContainer).setVisibility(View.GONE);

        versionLabel = findViewById(R.id.version);

        Toolbar toolbar = findViewById(R.id.id_toolbar);
        // The back icon is wrapped before tinting so the tint goes through DrawableCompat on all
        // API levels.
        toolbar.setNavigationIcon(createBackIcon());
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        chooseLanguageContainer = findViewById(R.id.chooseLanguage);
        chooseLanguageContainer.setOnClickListener(this);
        displayLanguage = findViewById(R.id.displayLanguage);
        chooseLanguageBeforeCheck = findViewById(R.id.chooseLanguageBefore);
        autoSaveCheck = findViewById(R.id.autoSaveHistory);
        uiModeGroup = findViewById(R.id.uiMode);
        windowActionsGroup = findViewById(R.id.windowActions);
        displayUiOptions = findViewById(R.id.displayUiOptions);
        findViewById(R.id.customizeUi).setOnClickListener(this);
        findViewById(R.id.openTutorial).setOnClickListener(this);
        findViewById(R.id.openPrivacy).setOnClickListener(this);
        quickLaunchContainer = findViewById(R.id.quickLaunchContainer);
        favLanguagesContainer = findViewById(R.id.favLanguages);
        favLanguagesContainer.setOnClickListener(this);
        displayLanguageMulti = findViewById(R.id.displayLanguageMulti);
        removeAdsContainer = findViewById(R.id.removeAds);
        displayAdPrice = findViewById(R.id.displayAdPrice);
        premiumContainer = findViewById(R.id.premiumContainer);
        displayPremiumPrice = findViewById(R.id.displayPremiumPrice);
        displayPremiumPrice.setVisibility(View.GONE);
        youArePremiumContainer = findViewById(R.id.youArePremium);
        findViewById(R.id.translateLanguages).setOnClickListener(this);
        displayLanguageTranslate = findViewById(R.id.displayLanguageTranslate);

        minSpeedContainer = findViewById(R.id.minSpeedContainer);
        minSpeedLabel = findViewById(R.id.minSpeed);
        maxSpeedContainer = findViewById(R.id.maxSpeedContainer);
        maxSpeedLabel = findViewById(R.id.maxSpeed);
        screenOffCheck = findViewById(R.id.screenOffEnabled);
    }


    private void onNavigationClick(View v) {
        onBackPressed();
    }

    private Drawable createBackIcon() {
        final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_action_back);
        // With no drawable, the toolbar gets a null navigation icon.
        if (drawable == null) return null;
        final Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.menu_action_tint));
        return wrapped;
    }

    @Override
    public void onElevationChanged(int elevation) {
        this.elevation = elevation;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the toolbar elevation reported by the scroll view is kept across recreation.
        outState.putInt("ELE", elevation);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        elevation = savedInstanceState.getInt("ELE");
    }

    @Override
    protected void onPause() {
        super.onPause();
        billing.unregister();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void saveOpacity(SeekBar mSeekBar, DialogInterface dialog, int which) {
        // The seek bar works in percent and the setting is a fraction, so progress 40 is stored as
        // 0.4.
        final int opacity = mSeekBar.getProgress();
        settings.setOpacity(opacity / 100f);
        displayUiOptions.setText(formatPercent(opacity));
    }

    private static void onOpacityCancel(DialogInterface dialog, int which) {
        //DO NOTHING.
    }

    private String formatPercent(int opacity) {
        return String.format(Locale.ENGLISH, "%d%%", opacity);
    }

    public void adjustOpacity(View view) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.settings_ui_shadow_opacity));
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        if (inflater != null) {
            // The clicked view is cast to ViewGroup and used only for layout params. Callers must
            // pass a ViewGroup or null.
            v = inflater.inflate(R.layout.v3_dialog_opacity, (ViewGroup) view, false);
        }
        if (v == null) return;

        builder.setView(v);

        final SeekBar mSeekBar = v.findViewById(R.id.adjust_opacity_dialog);
        final TextView currentOpacity = v.findViewById(R.id.current_opacity_dialog);

        final int opacity = (int) (settings.getOpacity() * 100);
        currentOpacity.setText(formatPercent(opacity));
        // The initial progress is set before the listener exists, so a stored value outside 15–85
        // is not clamped until the thumb moves.
        mSeekBar.setProgress(opacity);

        class OpacityListener implements SeekBar.OnSeekBarChangeListener {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is kept within 15–85. Calling setProgress here re-enters with fromUser
                // false, so the label is updated only by this outer call, which shows the clamped
                // value.
                if (progress <= 15) {
                    seekBar.setProgress(15);
                    progress = 15;
                }
                if (progress >= 85) {
                    seekBar.setProgress(85);
                    progress = 85;
                }
                if (fromUser)
                    currentOpacity.setText(formatPercent(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }


        }

        mSeekBar.setOnSeekBarChangeListener(new OpacityListener());

        // OK saves the clamped progress. Cancel leaves the setting untouched.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> saveOpacity(mSeekBar, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onOpacityCancel(dialog, which));
        builder.create().show();
    }

    public void launchIntro(View view) {
        startActivity(new Intent(this, OnboardingActivity.class));
    }

    public void buy(View view) {
        startActivity(new Intent(this, SubscribeActivity.class));
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.themeContainer) {
            themeDialog(v);
        } else if (id == R.id.minSpeedContainer) {
            if (!connected) {
                Toast.makeText(this, getString(R.string.a_no_connection), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!premium) {
                buy(null);
                return;
            }
            openMinSpeedPref(v);
        } else if (id == R.id.maxSpeedContainer) {
            if (!connected) {
                Toast.makeText(this, getString(R.string.a_no_connection), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!premium) {
                buy(null);
                return;
            }
            openMaxSpeedPref(v);
        } else if (id == R.id.chooseLanguage) {
            chooseLanguage(v);
        } else if (id == R.id.favLanguages) {
            chooseLanguages(v);
        } else if (id == R.id.customizeUi) {
            adjustOpacity(v);
        } else if (id == R.id.openTutorial) {
            launchIntro(v);
        } else if (id == R.id.openPrivacy) {
            openPrivacy(v);
        } else if (id == R.id.translateLanguages) {
            chooseLanguagesTranslate(v);
        }
    }

    private static void onThemeCancel(DialogInterface dialogInterface, int i) {
    }

    // Stored theme: 0 = light, 1 = dark, 2 = follow system
    private void applyThemeChoice(RadioGroup radioGroup, DialogInterface dialogInterface, int i) {
        // Any button other than dark or system, including no selection (-1), maps to light (0).
        final int id = radioGroup.getCheckedRadioButtonId();
        int selection = 0;
        if (id == R.id.theme_dark) {
            selection = 1;
        } else if (id == R.id.theme_system) {
            selection = 2;
        }
        settings.setThemeMode(selection);
        ((TextView) findViewById(R.id.themeSelected)).setText(themeName());
        // AppCompat applies the new default mode to running AppCompat activities, which can
        // recreate this one.
        switch (settings.getThemeMode()) {
            case 2: {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            }
            case 0: {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            }
            case 1: {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            }
        }
    }

    public void themeDialog(View view) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.theme));

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        if (inflater != null) {
            v = inflater.inflate(R.layout.v4_dialog_theme, (ViewGroup) view, false);
        }
        if (v == null) return;

        builder.setView(v);
        final RadioGroup chooser = v.findViewById(R.id.theme_choice);
        // On API 28 and lower, the third option in the dialog is removed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            chooser.removeViewAt(2);
        }
        // id stays 0 for a mode outside 0–2.
        int id = 0;
        switch (settings.getThemeMode()) {
            case 2: {
                id = R.id.theme_system;
                break;
            }
            case 0: {
                id = R.id.theme_light;
                break;
            }
            case 1: {
                id = R.id.theme_dark;
                break;
            }
        }
        chooser.check(id);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> applyThemeChoice(chooser, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onThemeCancel(dialog, which));
        builder.create().show();

    }

    public void openPrivacy(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://privacy-policy.example"));
        startActivity(intent);
    }

    public void chooseLanguage(View view) {
        final Intent intent = new Intent(this, LanguageActivity2.class);
        intent.putExtra("multi", false);
        intent.putExtra("translate", false);
        // Request codes: 1 single language, 5 favourite languages, 6 translate languages.
        // onActivityResult tells the results apart by these codes.
        startActivityForResult(intent, 1);
    }

    public void chooseLanguages(View view) {
        final Intent intent = new Intent(this, LanguageActivity2.class);
        intent.putExtra("multi", true);
        intent.putExtra("translate", false);
        startActivityForResult(intent, 5);
    }

    public void chooseLanguagesTranslate(View view) {
        final Intent intent = new Intent(this, LanguageActivity2.class);
        intent.putExtra("multi", true);
        intent.putExtra("translate", true);
        startActivityForResult(intent, 6);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored, except request code 2 below, which refreshes
        // regardless of data or result code.
        if (data != null) {
            if (requestCode == 1 && resultCode == RESULT_OK) {
                final String lang = data.getStringExtra("LANG");
                Log.e("RESULT", "onActivityResult: " + lang);
                settings.setLanguage(lang);
                updateLanguageLabels();
            }
            if (requestCode == 5 && resultCode == RESULT_OK) {
                final String lang = data.getStringExtra("LANG");
                Log.e("RESULT MULTI", "onActivityResult: " + lang);
                settings.setLanguages(lang);
                updateLanguageLabels();
            }

            if (requestCode == 6 && resultCode == RESULT_OK) {
                final String lang = data.getStringExtra("LANG");
                Log.e("RESULT TRANSLATE", "onActivityResult: " + lang);
                settings.setTranslateLanguages(lang);
                updateLanguageLabels();

                // The new translate languages are also sent context-wide to receivers of this
                // action.
                Intent intent = new Intent("ACTION_TRANSLATE_LANGS");
                intent.putExtra("translate_lang_broadcast", lang);
                sendBroadcast(intent);

            }
        }
        // Refreshes the screen for request code 2, which is not started from this class.
        if (requestCode == 2) {
            Log.e("SettingsActivity2", "onActivityResult: REQ_NOTIFICATION_LISTENER");
            refreshViews();
        }
    }

    private void updateLanguageLabels() {
        displayLanguage.setText(settings.getLanguage());
        displayLanguageMulti.setText(settings.getLanguages());
        displayLanguageTranslate.setText(settings.getTranslateLanguages());
    }

    private Drawable resolveAttrDrawable(int[] attr) {
        // getResourceId defaults to 0 when the theme lacks the attribute. The TypedArray must be
        // recycled once read.
        final TypedArray array = getTheme().obtainStyledAttributes(attr);
        final Drawable currentIcon = ContextCompat.getDrawable(this, array.getResourceId(0, 0));
        array.recycle();
        return currentIcon;
    }

    private String themeName() {
        final int labelRes;
        // Labels exist only for modes 0 (light), 1 (dark) and 2 (system).
        switch (settings.getThemeMode()) {
            case 0: {
                labelRes = R.string.theme_light;
                break;
            }
            case 1: {
                labelRes = R.string.theme_dark;
                break;
            }
            case 2: {
                labelRes = R.string.theme_system;
                break;
            }
            default: {
                labelRes = 0;
                break;
            }
        }
        final Resources resources = getResources();
        return resources.getString(labelRes);
    }

    private String getVersionName() {

        // Returns an empty string if the package lookup fails.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    @Override
    public void onScrollVisibilityChanged(boolean visible) {
        // The status badge shrinks to 0 when visible is true and grows to 1 otherwise. connected
        // takes the same flag, and the screen is rebuilt so that the gates use it.
        final float toScale = visible ? 0 : 1;

        connectionStatusContainer.animate().setDuration(210L).scaleX(toScale).scaleY(toScale).setInterpolator(new FastOutSlowInInterpolator());
        connected = visible;
        refreshViews();

    }

    private void refreshViews() {
        // runOnUiThread runs setupViews at once when already on the main thread and posts it
        // otherwise. Callers from the main thread therefore see the rebuild before they continue.
        runOnUiThread(this::setupViews);
    }

    private void loadAds() {
        // At most one ad per activity instance. Later refreshes keep the one already shown.
        if (nativeAd != null) {
            Log.e("SettingsActivity2", "loadAds: already displayed");
            return;
        }
        adLoader.prepare();
        adLoader.setOnAdLoadedListener(ad -> showNativeAd(ad));
        adLoader.load();
    }

    private void showNativeAd(NativeAd unifiedNativeAd) {
        // A null ad leaves the container as it is.
        if (unifiedNativeAd == null) return;
        nativeAd = unifiedNativeAd;
        nativeAdContainer.removeAllViews();
        adLoader.populate(unifiedNativeAd, nativeAdContainer);
    }

    private void openRuppuApp(View v) {
        PromoEvents.ruppuClicked(this);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=it.ruppu"));
        startActivity(intent);
    }

    private void openTrimVocal(View v) {
        PromoEvents.trimVocalClicked(this);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.trimvocal"));
        startActivity(intent);
    }

    private void openWifiManager(View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.wifimanagertool"));
        startActivity(intent);
    }

    private void openWpaTester(View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tester.wpswpatester"));
        startActivity(intent);
    }

    private void openBetaManiac(View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.beta"));
        startActivity(intent);
    }

    private void openInstagramProfile(View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.instagram.com/example_developer/"));
        startActivity(intent);
    }

    private void openInstagramBand(View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.instagram.com/example_band/"));
        startActivity(intent);
    }

    private void openTwitter(View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://twitter.com/example_developer"));
        startActivity(intent);
    }

    private static void onMinSpeedCancel(DialogInterface dialogInterface, int i) {
    }

    private void saveMinSpeed(SeekBar mSeekBar, DialogInterface dialog, int which) {
        // The progress is the speed in hundredths, so 50 is stored as 0.5 and shown as "0.50X".
        settings.setMinSpeed(mSeekBar.getProgress() / 100f);
        minSpeedLabel.setText(String.format(Locale.US, "%.2fX", settings.getMinSpeed()));
    }

    public void openMinSpeedPref(View v) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.min_speed));
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.v3_dialog_opacity, (ViewGroup) v, false);
        }
        if (view == null) return;

        builder.setView(view);

        final SeekBar mSeekBar = view.findViewById(R.id.adjust_opacity_dialog);
        final TextView currentOpacity = view.findViewById(R.id.current_opacity_dialog);

        // The stored speed becomes slider hundredths, so 0.5 becomes progress 50.
        final int sliderProgress = (int) (settings.getMinSpeed() * 100);
        currentOpacity.setText(String.format(Locale.US, "%.2fX", sliderProgress / 100f));
        mSeekBar.setProgress(sliderProgress);

        class MinSpeedListener implements SeekBar.OnSeekBarChangeListener {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Clamped to 15–85, which is 0.15X to 0.85X. The nested setProgress call arrives
                // with fromUser false, so the label shows the clamped value.
                if (progress <= 15) {
                    seekBar.setProgress(15);
                    progress = 15;
                }
                if (progress >= 85) {
                    seekBar.setProgress(85);
                    progress = 85;
                }
                final float speed = (progress / 100f);
                if (fromUser)
                    currentOpacity.setText(String.format(Locale.US, "%.2fX", speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }


        }

        mSeekBar.setOnSeekBarChangeListener(new MinSpeedListener());

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> saveMinSpeed(mSeekBar, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onMinSpeedCancel(dialog, which));
        builder.create().show();
    }

    private static void onMaxSpeedCancel(DialogInterface dialogInterface, int i) {
    }

    private void saveMaxSpeed(SeekBar mSeekBar, DialogInterface dialog, int which) {
        // The progress is the speed above 1X in hundredths, so 50 is stored as 1.5.
        final float speed = (mSeekBar.getProgress() / 100f) + 1;
        Log.e("SettingsActivity2", "onClick: save speed " + speed );
        settings.setMaxSpeed(speed);
        maxSpeedLabel.setText(String.format(Locale.US, "%.2fX", settings.getMaxSpeed()));
    }

    public void openMaxSpeedPref(View v) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.max_speed));
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.v3_dialog_opacity, (ViewGroup) v, false);
        }
        if (view == null) return;

        builder.setView(view);

        final SeekBar mSeekBar = view.findViewById(R.id.adjust_opacity_dialog);
        final TextView currentOpacity = view.findViewById(R.id.current_opacity_dialog);

        // The inverse of saveMaxSpeed: a stored 1.5 becomes 150 − 100 = 50.
        final int sliderProgress = (int) (settings.getMaxSpeed() * 100) - 100;
        currentOpacity.setText(String.format(Locale.US, "%.2fX", sliderProgress / 100f + 1));
        mSeekBar.setProgress(sliderProgress);

        class MaxSpeedListener implements SeekBar.OnSeekBarChangeListener {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pProgress, boolean fromUser) {
                int progress = pProgress;
                // Clamped to 15–100, which is 1.15X to 2.00X. The checks use the raw progress, and
                // the nested setProgress call arrives with fromUser false.
                if (pProgress <= 15) {
                    seekBar.setProgress(15);
                    progress = 15;
                }
                if (pProgress >= 100) {
                    seekBar.setProgress(100);
                    progress = 100;
                }
                final float speed = (progress / 100f) + 1;
                if (fromUser)
                    currentOpacity.setText(String.format(Locale.US, "%.2fX", speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }


        }

        mSeekBar.setOnSeekBarChangeListener(new MaxSpeedListener());

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> saveMaxSpeed(mSeekBar, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onMaxSpeedCancel(dialog, which));
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad held since showNativeAd. If no ad was shown, there is nothing to
        // release.
        if (nativeAd != null) nativeAd.destroy();
    }

}
