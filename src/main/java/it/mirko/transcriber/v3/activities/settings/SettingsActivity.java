package it.mirko.transcriber.v3.activities.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.transition.TransitionManager;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.app.kit.features.billing.BillingManager;
import prefs.DeviceInfo;
import it.mirko.transcriber.R;
import it.mirko.transcriber.common.views.ObservableScrollView;
import it.mirko.transcriber.v3.activities.intro.OnboardingActivity;
import it.mirko.transcriber.v3.activities.settings.language.LanguageActivity;
import it.mirko.transcriber.v3.core.TranscriberCore;

import java.util.Locale;

/**
 * Settings screen. It reads and writes DeviceInfo preferences and puts paid options behind the
 * BillingManager purchase state.
 */
public class SettingsActivity extends AppCompatActivity implements BillingManager.AdRemovalListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, BillingManager.PurchaseListener, View.OnClickListener, ObservableScrollView.ScrollListener {

    private BillingManager billing;
    private DeviceInfo preferences;

    private String logTag = this.getClass().getSimpleName();
    private ViewGroup nativeAdContainer;
    private ViewGroup nativeAdContainerBig;
    private ViewGroup outAdContainer;
    private boolean adsRemoved;
    private boolean purchased;
    private AppBarLayout appBar;
    private int appBarElevation;
    private TextView versionText;
    private Toolbar toolbar;
    private ViewGroup chooseLanguageLayout;
    private TextView displayLanguageText;
    private ViewGroup favLanguagesLayout;
    private TextView displayLanguageMultiText;
    private TextView displayLanguageTranslateText;
    private CheckBox chooseLanguageBeforeCheck;
    private CheckBox autoSaveHistoryCheck;
    private RadioGroup uiModeGroup;
    private TextView displayUiOptionsText;
    private ViewGroup removeAdsLayout;
    private ViewGroup themeLayout;
    private ViewGroup quickLaunchLayout;
    private TextView themeSelectedText;
    private ViewGroup minSpeedLayout;
    private TextView minSpeedText;
    private ViewGroup maxSpeedLayout;
    private TextView maxSpeedText;
    private CheckBox screenOffCheck;

    /**
     * Returns an empty string if this package's info cannot be found.
     */
    private String getVersionName() {
        String version = "";
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    private void bindViews() {
        versionText = findViewById(R.id.version);
        appBar = findViewById(R.id.appBar_settings);
        toolbar = findViewById(R.id.id_toolbar);
        toolbar.setNavigationIcon(getBackIcon());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ObservableScrollView scrollView = findViewById(R.id.scroll_settings);

        chooseLanguageLayout = findViewById(R.id.chooseLanguage);
        chooseLanguageLayout.setOnClickListener(this);
        displayLanguageText = findViewById(R.id.displayLanguage);
        chooseLanguageBeforeCheck = findViewById(R.id.chooseLanguageBefore);
        autoSaveHistoryCheck = findViewById(R.id.autoSaveHistory);
        uiModeGroup = findViewById(R.id.uiMode);
        displayUiOptionsText = findViewById(R.id.displayUiOptions);
        ViewGroup uiCustom = findViewById(R.id.customizeUi);
        uiCustom.setOnClickListener(this);

        ViewGroup tutorialLayout = findViewById(R.id.openTutorial);
        tutorialLayout.setOnClickListener(this);
        ViewGroup infoLayout = findViewById(R.id.openInfo);
        infoLayout.setOnClickListener(this);
        ViewGroup privacyLayout = findViewById(R.id.openPrivacy);
        privacyLayout.setOnClickListener(this);
        quickLaunchLayout = findViewById(R.id.quickLaunchContainer);

        favLanguagesLayout = findViewById(R.id.favLanguages);
        favLanguagesLayout.setOnClickListener(this);
        displayLanguageMultiText = findViewById(R.id.displayLanguageMulti);

        removeAdsLayout = findViewById(R.id.removeAds);

        // The scroll view reports its offset as app bar elevation, capped at the toolbar_elevation
        // dimension in pixels.
        scrollView.setMaxElevation((int)getResources().getDimension(R.dimen.toolbar_elevation));
        scrollView.setOnScrollChangedListener(this);

        ViewGroup translateLanguages = findViewById(R.id.translateLanguages);
        translateLanguages.setOnClickListener(this);
        displayLanguageTranslateText = findViewById(R.id.displayLanguageTranslate);

        minSpeedLayout = findViewById(R.id.minSpeedContainer);
        minSpeedText = findViewById(R.id.minSpeed);
        maxSpeedLayout = findViewById(R.id.maxSpeedContainer);
        maxSpeedText = findViewById(R.id.maxSpeed);

        screenOffCheck = findViewById(R.id.screenOffEnabled);
    }

    /**
     * Returns null when the drawable is missing, which leaves the toolbar without a navigation
     * icon.
     */
    private Drawable getBackIcon() {
        Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_action_back);
        if (d == null) return null;
        // The drawable is wrapped so the tint applies through DrawableCompat on all API levels.
        Drawable wrapD= DrawableCompat.wrap(d);
        DrawableCompat.setTint(wrapD, getResources().getColor(R.color.app_primary_dark_legacy));
        return wrapD;
    }

    private void refreshSettings() {
        purchased = TranscriberCore.purchased;
        adsRemoved = TranscriberCore.adsRemoved;
        versionText.setText(String.format(Locale.getDefault(), "%s %s",getString(R.string.logo),getVersionName()));

        refreshLanguageTexts();

        chooseLanguageBeforeCheck.setChecked(preferences.isChooseLanguageBefore());
        chooseLanguageLayout.setVisibility(preferences.isChooseLanguageBefore() ? View.GONE : View.VISIBLE);
        favLanguagesLayout.setVisibility(preferences.isChooseLanguageBefore() ? View.VISIBLE : View.GONE);
        // The listener is attached after setChecked, so on the first refresh loading the stored
        // value does not run the change handler and rewrite the preference. The same ordering is
        // used for the other checks and the radio group.
        chooseLanguageBeforeCheck.setOnCheckedChangeListener(this);

        // Background mode is kept only while purchased. A stored true without a purchase is reset
        // here, before the radio group reads it.
        if (!purchased) {
            if (preferences.isBackgroundMode()) {
                preferences.setBackgroundMode(false);
            }
        }
        uiModeGroup.check(preferences.isBackgroundMode() ? R.id.backgroundMode : R.id.foregroundMode);
        uiModeGroup.setOnCheckedChangeListener(this);

        displayUiOptionsText.setText(formatPercent((int) (100*preferences.getOpacity())));

        autoSaveHistoryCheck.setChecked(preferences.isAutoSaveHistory());
        autoSaveHistoryCheck.setOnCheckedChangeListener(this);

        removeAdsLayout.setVisibility(purchased || adsRemoved ? View.GONE : View.VISIBLE);
        final boolean purchased2 = purchased;
        removeAdsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billing.launchRemoveAds(SettingsActivity.this);
            }
        });

        // The second child of uiModeGroup shows the theme's single-choice indicator when
        // purchased, and the tinted buy icon otherwise.
        RadioButton radioButton = (RadioButton) uiModeGroup.getChildAt(1);
        Drawable listIndicator = resolveThemeDrawable(new int[]{android.R.attr.listChoiceIndicatorSingle});
        Drawable listIndicatorMulti = resolveThemeDrawable(new int[]{android.R.attr.listChoiceIndicatorMultiple});

        Drawable bt = ContextCompat.getDrawable(this, R.drawable.ic_action_buy);
        if (bt != null) {
            bt.setColorFilter(ContextCompat.getColor(this, R.color.app_primary_dark_legacy), PorterDuff.Mode.SRC_IN);
        }
        radioButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, purchased2 ? listIndicator : bt, null);

        minSpeedLayout.setOnClickListener(this);
        maxSpeedLayout.setOnClickListener(this);

        // Formatting uses the US locale so the decimal separator is always a dot. For example, 1.5
        // shows as "1.50X".
        minSpeedText.setText(String.format(java.util.Locale.US,"%.2fX", preferences.getMinSpeed()));
        maxSpeedText.setText(String.format(java.util.Locale.US,"%.2fX", preferences.getMaxSpeed()));

        screenOffCheck.setChecked(preferences.isScreenOffEnabled());
        screenOffCheck.setOnCheckedChangeListener(this);
        // The screen-off check uses the multiple-choice indicator when purchased, and the same buy
        // icon otherwise.
        screenOffCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, purchased2 ? listIndicatorMulti : bt, null);
    }

    private void refreshLanguageTexts() {
        displayLanguageText.setText(preferences.getDisplayLanguage());
        displayLanguageMultiText.setText(preferences.getDisplayLanguages());
        displayLanguageTranslateText.setText(preferences.getDisplayTranslateLanguages());
    }

    /**
     * Uses a fixed English locale so digits never depend on the device locale. For example, 40
     * gives "40%".
     */
    private String formatPercent(int percent) {
        return String.format(Locale.ENGLISH,"%d%%",percent);
    }

    /**
     * Resolves the first attribute in attrs to a drawable from the current theme. The TypedArray
     * is recycled once the resource id is read.
     */
    private Drawable resolveThemeDrawable(int[] attrs) {
        TypedArray a = getTheme().obtainStyledAttributes(attrs);
        Drawable d = ContextCompat.getDrawable(this,a.getResourceId(0, 0));
        a.recycle();
        return d;
    }

    /**
     * Only modes 0, 1 and 2 are mapped to a label.
     */
    private String getThemeLabel() {
        // Theme modes: 0 = light, 1 = dark, 2 = follow system
        int s = 0;
        switch (preferences.getThemeMode()) {
            case 0:
                s = R.string.theme_light;
                break;
            case 1:
                s = R.string.theme_dark;
                break;
            case 2:
                s = R.string.theme_system;
                break;
        }
        return getResources().getString(s);
    }


    @Override
    public void onAdsRemoved(boolean isRemoved) {
        Log.e(logTag, "onAdRemoved: "+isRemoved );
        // The static flag is written first because refreshSettings reads purchased and adsRemoved
        // back from TranscriberCore.
        TranscriberCore.adsRemoved=isRemoved;
        adsRemoved =isRemoved;
        refreshSettings();
    }

    @Override
    public void onScrollChanged(int scrollY) {
        // The elevation follows the reported scroll value and is kept so onSaveInstanceState can
        // store it under "ELE".
        ViewCompat.setElevation(appBar,scrollY);
        appBarElevation = scrollY;
    }

    public void adjustOpacity(View source) {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle(getString(R.string.settings_ui_shadow_opacity));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.v3_dialog_opacity, (ViewGroup)source,false);
        }
        if (view == null) return;
        alert.setView(view);

        final SeekBar slider = view.findViewById(R.id.adjust_opacity_dialog);
        final TextView valueText = view.findViewById(R.id.current_opacity_dialog);

        // Opacity is stored as a fraction and shown as a whole percent, with the cast truncating.
        // For example, 0.40 becomes 40 and "40%".
        int opacity = (int) (100*preferences.getOpacity());

        valueText.setText(formatPercent(opacity));

        slider.setProgress(opacity);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is clamped to 15..85, so stored opacity stays between 0.15 and 0.85.
                // setProgress from inside the listener calls it again with fromUser false.
                if (progress <=15) {
                    seekBar.setProgress(15);
                    progress = 15;
                }
                if (progress >=85) {
                    seekBar.setProgress(85);
                    progress = 85;
                }
                if (fromUser) {
                    valueText.setText(formatPercent(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int op = slider.getProgress();
                // Progress 40 is saved as 0.40f.
                preferences.setOpacity(op/100.0f);
                displayUiOptionsText.setText(formatPercent(op));
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.create().show();
    }

    public void buy(View v) {
        billing.launchPurchase(this);
    }

    public void chooseLanguage(View v) {
        Intent langIntent = new Intent(this, LanguageActivity.class);
        langIntent.putExtra("multi",false);
        langIntent.putExtra("translate",false);
        // Single-language pick. The "multi" and "translate" extras pick the mode LanguageActivity
        // opens in.
        startActivityForResult(langIntent,1);
    }

    public void chooseLanguages(View v)  {
        Intent langIntent = new Intent(this, LanguageActivity.class);
        langIntent.putExtra("multi",true);
        langIntent.putExtra("translate",false);
        startActivityForResult(langIntent,5);
    }

    public void chooseLanguagesTranslate(View v) {
        Intent langIntent = new Intent(this, LanguageActivity.class);
        langIntent.putExtra("multi",true);
        langIntent.putExtra("translate",true);
        startActivityForResult(langIntent,6);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onPurchased(boolean purchased) {
        Log.e(logTag, "onPurchase: "+purchased );
        // Written before refreshSettings, which copies TranscriberCore.purchased back into
        // this.purchased.
        TranscriberCore.purchased =purchased;
        this.purchased = purchased;
        refreshSettings();
    }

    public void launchIntro(View v) {
        startActivity(new Intent(this, OnboardingActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing receives every result, including ones with no data, before the language request
        // codes are checked.
        billing.handleActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Request codes 1, 5 and 6 match chooseLanguage, chooseLanguages and
            // chooseLanguagesTranslate. Each returns its selection in the "LANG" extra.
            if (requestCode == 1 && resultCode == RESULT_OK) {
                String locale = data.getStringExtra("LANG");
                Log.e("RESULT", "onActivityResult: "+locale );
                preferences.setLanguage(locale);
                refreshLanguageTexts();
            }
            if (requestCode == 5 && resultCode == RESULT_OK) {
                String locale = data.getStringExtra("LANG");
                Log.e("RESULT MULTI", "onActivityResult: "+locale );
                preferences.setFavoriteLanguages(locale);
                refreshLanguageTexts();
            }
            if (requestCode == 6 && resultCode == RESULT_OK) {
                String locale = data.getStringExtra("LANG");
                Log.e("RESULT TRANSLATE", "onActivityResult: "+locale );
                preferences.setTranslateLanguages(locale);
                refreshLanguageTexts();
                // Broadcasts the new translate languages so receivers outside this screen can pick
                // up the change without rereading preferences.
                Intent intent = new Intent("ACTION_TRANSLATE_LANGS");
                intent.putExtra("translate_lang_broadcast",locale);
                sendBroadcast(intent);
            }
        }

        // Request 2 refreshes all settings whatever the result code or data.
        if (requestCode == 2) {
            Log.e(logTag, "onActivityResult: REQ_NOTIFICATION_LISTENER");
            refreshSettings();
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (radioGroup.getId() == R.id.uiMode) {
            switch (i) {
                case R.id.backgroundMode:
                    if (purchased) {
                        preferences.setBackgroundMode(true);
                    } else {
                        // check() calls this listener again with foregroundMode. That call stores
                        // background mode as false and refreshes before this branch returns.
                        uiModeGroup.check(R.id.foregroundMode);
                        buy(null);
                        return;
                    }
                    break;
                case R.id.foregroundMode:
                    preferences.setBackgroundMode(false);
                    break;
            }
        }
        refreshSettings();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.customizeUi:
                adjustOpacity(v);
                break;
            case R.id.openPrivacy:
                openPrivacy(v);
                break;
            case R.id.openTutorial:
                launchIntro(v);
                break;
            case R.id.removeAds:
                removeAds(v);
                break;
            case R.id.chooseLanguage:
                chooseLanguage(v);
                break;
            case R.id.favLanguages:
                chooseLanguages(v);
                break;
            case R.id.translateLanguages:
                chooseLanguagesTranslate(v);
                break;
            case R.id.minSpeedContainer:
                // Both speed settings open their dialog only after a purchase. Otherwise they
                // start the purchase flow.
                if (purchased) {
                    openMinSpeedPref(v);
                } else {
                    buy(null);
                }
                break;
            case R.id.maxSpeedContainer:
                if (purchased) {
                    openMaxSpeedPref(v);
                } else {
                    buy(null);
                }
                break;
            case R.id.themeContainer:
                themeDialog(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the label, icon and colour this task shows in the recents screen. TaskDescription
        // needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String label = getResources().getString(R.string.action_settings);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.thumbnail);
            int colorPrimary = ContextCompat.getColor(this, R.color.app_accent);

            setTaskDescription(new ActivityManager.TaskDescription(label, icon, colorPrimary));
        }
        setContentView(R.layout.v3_activity_settings);

        ViewGroup weenetBanner = findViewById(R.id.weenet_app);
        weenetBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.wifimanagertool"));
                startActivity(i);
            }
        });
        ViewGroup wpaTesterBanner = findViewById(R.id.wpa_app);
        wpaTesterBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tester.wpswpatester"));
                startActivity(i);
            }
        });
        ViewGroup betaManiacBanner = findViewById(R.id.beta_maniac_app);
        betaManiacBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.beta"));
                startActivity(i);
            }
        });

        ViewGroup smartShoppingBanner = findViewById(R.id.app_sh);
        smartShoppingBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.sh_ort"));
                startActivity(i);
            }
        });

        Chip instagramLink = findViewById(R.id.insta_chip);
        instagramLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.instagram.com/example_user/"));
                startActivity(i);
            }
        });
        Chip twitterLink = findViewById(R.id.twitter_chip);
        twitterLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://twitter.com/example_user"));
                startActivity(i);
            }
        });


        // This activity becomes the billing manager's ad-removal and purchase listener.
        billing = ((TranscriberCore) getApplicationContext()).getBillingManager();
        billing.setAdRemovalListener(this);
        billing.setPurchaseListener(this);
        // preferences must exist before getThemeLabel below reads the theme mode.
        preferences = new DeviceInfo(this);
        nativeAdContainer = findViewById(R.id.nativeContainer);
        nativeAdContainerBig = findViewById(R.id.nativeContainerBig);
        outAdContainer = findViewById(R.id.outAdContainer);
        outAdContainer.setVisibility(View.GONE);

        themeLayout = findViewById(R.id.themeContainer);
        themeSelectedText = findViewById(R.id.themeSelected);
        themeSelectedText.setText(getThemeLabel());
        themeLayout.setOnClickListener(this);

        // removeAdsLayout is bound in bindViews, so the "aware_remove_ads" check must come after
        // it.
        bindViews();

        String action = getIntent().getAction();
        if ("aware_remove_ads".equals(action)) {
            removeAds(removeAdsLayout);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // appBar is bound in onCreate, which runs before this restore.
        appBarElevation = savedInstanceState.getInt("ELE");
        ViewCompat.setElevation(appBar,appBarElevation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so purchase state and preferences changed on other screens are
        // shown.
        refreshSettings();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ELE",appBarElevation);
    }

    public void openMaxSpeedPref(View source) {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle(getString(R.string.max_speed));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.v3_dialog_opacity, (ViewGroup)source,false);
        }
        if (view == null) return;
        alert.setView(view);

        final SeekBar slider = view.findViewById(R.id.adjust_opacity_dialog);
        final TextView valueText = view.findViewById(R.id.current_opacity_dialog);

        // The slider holds the part of the max speed above 1.0X, in hundredths
        int sliderProgress = (int) (100*preferences.getMaxSpeed()) - 100;

        valueText.setText(String.format(java.util.Locale.US,"%.2fX", sliderProgress/100.0f + 1));

        slider.setProgress(sliderProgress);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress <=15) {
                    seekBar.setProgress(15);
                    progress = 15;
                }
                if (progress >=100) {
                    seekBar.setProgress(100);
                    progress = 100;
                }
                float speed = progress/100.0f + 1.0f;
                if (fromUser) {
                    valueText.setText(String.format(java.util.Locale.US,"%.2fX", speed));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Adds back the 1.0X offset, so progress 35 is saved as 1.35.
                float speed = slider.getProgress()/100.0f + 1.0f;
                Log.e(logTag, "onClick: save speed "+speed);
                preferences.setMaxSpeed(speed);
                maxSpeedText.setText(String.format(java.util.Locale.US,"%.2fX", preferences.getMaxSpeed()));
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.create().show();
    }

    public void openMinSpeedPref(View source) {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle(getString(R.string.min_speed));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.v3_dialog_opacity, (ViewGroup)source,false);
        }
        if (view == null) return;
        alert.setView(view);

        final SeekBar slider = view.findViewById(R.id.adjust_opacity_dialog);
        final TextView valueText = view.findViewById(R.id.current_opacity_dialog);

        // The min speed slider holds the speed itself in hundredths. A stored 0.50 gives progress
        // 50, and the clamp keeps the range 15..85, which is 0.15X..0.85X.
        int sliderProgress = (int) (100*preferences.getMinSpeed());

        valueText.setText(String.format(java.util.Locale.US,"%.2fX", sliderProgress/100.0f));

        slider.setProgress(sliderProgress);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress <=15) {
                    seekBar.setProgress(15);
                    progress = 15;
                }
                if (progress >=85) {
                    seekBar.setProgress(85);
                    progress = 85;
                }
                float speed = progress/100.0f;
                if (fromUser) {
                    valueText.setText(String.format(java.util.Locale.US,"%.2fX", speed));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.setMinSpeed(slider.getProgress()/100.0f);
                minSpeedText.setText(String.format(java.util.Locale.US,"%.2fX", preferences.getMinSpeed()));
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.create().show();
    }


    public void openPrivacy(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://developer.example"));
        startActivity(browserIntent);
    }

    public void removeAds(View view) {
        billing.launchRemoveAds(this);
    }

    public void themeDialog(View source) {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle(getString(R.string.theme));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.v4_dialog_theme, (ViewGroup)source,false);
        }
        if (view == null) return;
        alert.setView(view);

        final RadioGroup themeChoice = view.findViewById(R.id.theme_choice);
        // On API 28 and below the third option in the group is removed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            themeChoice.removeViewAt(2);
        }

        int checked = 0;
        switch (preferences.getThemeMode()) {
            case 0:
                checked = R.id.theme_light;
                break;
            case 1:
                checked = R.id.theme_dark;
                break;
            case 2:
                checked = R.id.theme_system;
                break;
        }

        themeChoice.check(checked);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int theme = 0;
                // Any id other than dark or system, including no selection, is saved as 0 (light).
                switch (themeChoice.getCheckedRadioButtonId()) {
                    case R.id.theme_dark:
                        theme = 1;
                        break;
                    case R.id.theme_system:
                        theme = 2;
                        break;
                }
                preferences.setThemeMode(theme);
                themeSelectedText.setText(getThemeLabel());
                // Maps the stored mode to AppCompat's default night mode. The mapping uses the
                // same 0/1/2 values as getThemeLabel and the dialog's initial check.
                switch (preferences.getThemeMode()) {
                    case 0:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case 1:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    case 2:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        break;
                }

            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.create().show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.autoSaveHistory:
                 preferences.setAutoSaveHistory(isChecked);
                 // Broadcasts the new value so listeners outside this screen pick up the change.
                 Intent intent = new Intent("ACTION_AUTO_SAVE_HISTORY");
                 intent.putExtra("auto_save_broadcast",isChecked);
                 sendBroadcast(intent);
                break;
            case R.id.chooseLanguageBefore:
                preferences.setChooseLanguageBefore(isChecked);
                favLanguagesLayout.animate().alpha(preferences.isChooseLanguageBefore() ? 1.0f : 0.0f).setDuration(150);
                // Fades the two layouts across in 150 ms. Only when the fade ends is one set to
                // GONE and the other to VISIBLE, with a delayed transition on quickLaunchLayout so
                // the layout change is animated.
                chooseLanguageLayout.animate().alpha(preferences.isChooseLanguageBefore() ? 0.0f : 1.0f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        chooseLanguageLayout.setVisibility(preferences.isChooseLanguageBefore() ? View.GONE : View.VISIBLE);
                        favLanguagesLayout.setVisibility(preferences.isChooseLanguageBefore() ? View.VISIBLE : View.GONE);
                        TransitionManager.beginDelayedTransition(quickLaunchLayout);
                    }
                });

                // After 300 ms the first 150 ms fade and the visibility swap are done. The shown
                // layout is then reset to transparent and faded in again over 150 ms after a 150
                // ms delay, so it is fully visible at about 600 ms.
                Handler handler=new Handler();
                Runnable r=new Runnable() {
                    public void run() {
                        chooseLanguageLayout.setAlpha(preferences.isChooseLanguageBefore() ? 1.0f : 0.0f);
                        favLanguagesLayout.setAlpha(preferences.isChooseLanguageBefore() ? 0.0f : 1.0f);
                        favLanguagesLayout.animate().alpha(preferences.isChooseLanguageBefore() ? 1.0f : 0.0f).setDuration(150).setStartDelay(150);
                        chooseLanguageLayout.animate().alpha(preferences.isChooseLanguageBefore() ? 0.0f : 1.0f).setDuration(150).setStartDelay(150).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // This second fade replaces the listener set above, so the
                                // visibility swap runs only once. Its end listener pins the final
                                // alphas: 0 for the hidden layout and 1 for the shown one.
                                super.onAnimationEnd(animation);
                                chooseLanguageLayout.setAlpha(preferences.isChooseLanguageBefore() ? 0.0f : 1.0f);
                                favLanguagesLayout.setAlpha(preferences.isChooseLanguageBefore() ? 1.0f : 0.0f);
                            }
                        });
                    }
                };
                handler.postDelayed(r, 300);
                break;
            case R.id.screenOffEnabled:
                // Screen-off stays unchecked without a purchase. The purchase flow is started
                // instead of saving.
                if (purchased) {
                    preferences.setScreenOffEnabled(isChecked);
                } else {
                    screenOffCheck.setChecked(false);
                    buy(null);
                }
                break;
        }
    }
}
