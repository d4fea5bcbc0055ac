package it.mirko.transcriber.v3.activities.settings.language;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import ads.NativeAdLoader;
import base.BaseActivity;
import prefs.DeviceInfo;

import it.mirko.transcriber.R;
import it.mirko.transcriber.sub.SubscribeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick one language, or several in "multi" mode, and returns the choice to the
 * caller under "LANG". Without a purchase, a multi selection must hold between 2 and maxLanguages
 * entries.
 */
public class LanguageActivity2 extends BaseActivity implements LanguageAdapter.OnLangSelectedListener, LanguageAdapter.OnMultiLangSelectedListener, View.OnClickListener {

    private RecyclerView recyclerView;
    private String logTag = getClass().getSimpleName();
    private AppBarLayout appBar;
    private float scrollOffset;
    private float elevation;
    private FloatingActionButton fab;
    private List<String> selectedLanguages = new ArrayList<>();
    private final int maxLanguages = 3;
    private LanguageAdapter adapter;
    private ChipGroup chipGroup;
    private Snackbar snackbar;
    private boolean isPremium = false;
    private float maxElevation;
    private ViewGroup container, adContainer;

    /**
     * Rebuilds every chip from selectedLanguages, so callers only change the list and then call
     * this.
     */
    private void updateChips() {
        chipGroup.removeAllViews();
        String[] langs = getResources().getStringArray(R.array.lang_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedLanguages.size(); i++) {
            String divisor = i < selectedLanguages.size() - 1 ? ", " : "";
            sb.append(selectedLanguages.get(i)).append(divisor);
        }
        List<String> passed = Arrays.asList(sb.toString().split(", "));
        for (int i = 0; i < passed.size(); i++) {
            Chip chip = new Chip(this);
            chip.setClickable(true);
            chip.setFocusable(true);
            chip.setCloseIconVisible(true);
            chip.setText(passed.get(i));
            chip.setChipBackgroundColor(ContextCompat.getColorStateList(this, R.color.chip_color_state));
            chip.setCheckedIconVisible(false);
            chip.setTextColor(ContextCompat.getColorStateList(this, R.color.chip_text_color_state));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // j indexes lang_list, which is also the adapter's data, so j is the matching
                    // row position.
                    for (int j = 0; j < langs.length; j++) {
                        if (langs[j].equals(chip.getText().toString())) {
                            if (recyclerView.getLayoutManager() != null) {
                                recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), j);
                            }
                            // center the tapped chip in the scrolling chip row
                            HorizontalScrollView view = (HorizontalScrollView) chipGroup.getParent();
                            // Example: a chip with left 400 and width 100 in a 300 px row gives
                            // scrollX 300, which puts the chip's centre at the row's centre.
                            ObjectAnimator xTranslate = ObjectAnimator.ofInt(view, "scrollX", chip.getLeft() - view.getWidth() / 2 + chip.getWidth() / 2);
                            xTranslate.setDuration(300);
                            xTranslate.start();
                        }
                    }
                }
            });
            chip.setOnCloseIconClickListener(view -> removeChip(chip, view));
            chipGroup.addView(chip);
        }
        chipGroup.setVisibility(selectedLanguages.size() > 0 ? View.VISIBLE : View.GONE);
        TransitionManager.beginDelayedTransition(container);
        // This asks for the full content width. HorizontalScrollView clamps it to its maximum
        // scroll, so the row ends on the last, newest chip.
        ObjectAnimator xTranslate = ObjectAnimator.ofInt((HorizontalScrollView) chipGroup.getParent(), "scrollX", chipGroup.getWidth());
        xTranslate.setDuration(300);
        xTranslate.start();
    }

    /**
     * The chip view is not removed here. updateSelection calls back onMultiLangSelected, which
     * rebuilds all chips through updateChips.
     */
    private void removeChip(Chip chip, View v) {
        // Removing by text works because each chip's text is the language string itself.
        selectedLanguages.remove(chip.getText().toString());
        adapter.updateSelection(selectedLanguages);
        chipGroup.setVisibility(selectedLanguages.size() > 0 ? View.VISIBLE : View.GONE);
        HorizontalScrollView view = (HorizontalScrollView) chipGroup.getParent();
        ObjectAnimator xTranslate = ObjectAnimator.ofInt(view, "scrollX", view.getWidth() - chip.getWidth());
        xTranslate.setDuration(300);
        xTranslate.start();
    }

    private void showNativeAd(NativeAdLoader adHolder, NativeAd unifiedNativeAd) {
        if (unifiedNativeAd == null) return;
        adContainer.removeAllViews();
        adHolder.bindAd(unifiedNativeAd, adContainer);
    }

    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        int left = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
        int right = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right;
        int extra_padding = getResources().getDimensionPixelSize(R.dimen.wa_toolbar_height);
        int vertical = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        // The content is drawn behind the system bars. The list is therefore pushed below the
        // status bar plus the toolbar height, with the vertical margin added at both ends.
        recyclerView.setPadding(left, top + extra_padding + vertical, right, vertical + bottom);
        adContainer.setPadding(left, 0, right, bottom);
        return insets;
    }

    private void loadNativeAd() {
        NativeAdLoader adHolder = new NativeAdLoader(this);
        adHolder.init();
        adHolder.setOnAdLoadedListener(unifiedNativeAd -> {
            showNativeAd(adHolder, unifiedNativeAd);
        });
        adHolder.load();
    }

    private Drawable createNavigationIcon() {
        Drawable up = ContextCompat.getDrawable(this, it.mirko.transcriber.R.drawable.ic_action_close);
        if (up == null)
            return null;
        Drawable wrapDrawable = DrawableCompat.wrap(up);
        DrawableCompat.setTint(wrapDrawable, getResources().getColor(R.color.app_primary_dark_legacy));
        return wrapDrawable;
    }

    @Override
    public void onPurchaseChanged(boolean isPurchased) {
        this.isPremium = isPurchased;
        // Restores the FAB scale, which onClick shrinks to 0 before finishing.
        fab.animate().scaleX(1).scaleY(1).setDuration(210);
        adContainer.setVisibility(isPurchased ? View.GONE : View.VISIBLE);
        Log.e(logTag, "onPurchase language: " + isPurchased);
        if (selectedLanguages != null)
            if (!isPremium && selectedLanguages.size() > maxLanguages) {
                snackbar.show();
                fab.animate().translationY(fab.getHeight() * 2 * 1F)
                        .setDuration(210)
                        .setInterpolator(new DecelerateInterpolator());
            } else {
                snackbar.dismiss();
                fab.animate().translationY(fab.getHeight() * 2 * 0F)
                        .setDuration(210).setInterpolator(new DecelerateInterpolator());
            }
    }

    @Override
    public void onAdVisibilityChanged(boolean visible) {
        if (visible)
            loadNativeAd();
        adContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMultiLangSelected(List<String> multiLang) {
        // updateChips runs before the assignment below yet still sees the new selection. In multi
        // mode, multiLang, selectedLanguages and the adapter's list are one object.
        updateChips();
        // 1 moves the fab off screen, 0 brings it back
        float translation = multiLang.size() > 1 ? 0F : 1F;
        if (!isPremium) {
            // Without a purchase, the FAB shows only for 2 to maxLanguages entries. For example, 4
            // selected hides it and shows the buy hint.
            translation = (multiLang.size() > 1 && multiLang.size() <= maxLanguages) ? 0F : 1F;
            if (multiLang.size() > maxLanguages) {
                snackbar.setText(getString(R.string.hint_buy_lang));
                snackbar.setAction(getString(R.string.hint_buy_lang_action), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(LanguageActivity2.this, SubscribeActivity.class);
                        startActivity(intent);
                    }
                });
                snackbar.show();
            } else if (multiLang.size() < 2) {
                snackbar.setText(getString(R.string.choose_at_least));
                snackbar.setAction(null, null);
                snackbar.show();
            } else
                snackbar.dismiss();
        } else {
            if (multiLang.size() < 2) {
                snackbar.setText(getString(R.string.choose_at_least));
                snackbar.setAction(null, null);
                snackbar.show();
            } else
                snackbar.dismiss();
        }
        fab.animate().translationY(fab.getHeight() * 2 * translation)
                .setDuration(210).setInterpolator(new DecelerateInterpolator());
        // Keeps the adapter's live list, so later edits made through either side are seen by both.
        selectedLanguages = multiLang;
        Log.e(logTag, "onMultiLangSelected: size " + selectedLanguages.size());
    }

    @Override
    public void onLangSelected(String lang) {
        Log.e(logTag, "onLangSelected: " + lang);
        Intent ret = new Intent();
        ret.putExtra("LANG", lang);
        setResult(Activity.RESULT_OK, ret);
        finish();
    }

    @Override
    public void onClick(View v) {
        // These are the same limits as in onMultiLangSelected. A tap outside them does nothing.
        if (!isPremium && (selectedLanguages.size() < 2 || selectedLanguages.size() > maxLanguages))
            return;
        if (selectedLanguages.size() < 2) {
            Log.e(logTag, "onClick: gotcha");
            return;
        }
        // Joined with ", ", the format LanguageAdapter.restoreSelection splits on, e.g. "English,
        // Italian".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedLanguages.size(); i++) {
            String s = i < selectedLanguages.size() - 1 ? ", " : "";
            sb.append(selectedLanguages.get(i)).append(s);
        }
        Intent ret = new Intent();
        ret.putExtra("LANG", sb.toString());
        setResult(Activity.RESULT_OK, ret);
        // The result is already set. finish waits for the 100 ms shrink so the FAB disappears
        // first.
        fab.animate().scaleX(0).scaleY(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_choose_lang);

        container = findViewById(R.id.container);

        TextView langTitle = findViewById(R.id.langTitle);
        // LENGTH_INDEFINITE keeps hints up until the selection becomes valid. Anchoring to the
        // chip group places the snackbar above the chips.
        snackbar = Snackbar.make(langTitle, "", Snackbar.LENGTH_INDEFINITE);
        chipGroup = findViewById(R.id.chipContainer);
        snackbar.setAnchorView(chipGroup);
        // Starts from the stored purchase state; onPurchaseChanged updates it later.
        isPremium = new DeviceInfo(this).isPurchased();
        final boolean isMulti = getIntent().getBooleanExtra("multi", false);
        final boolean isTranslate = getIntent().getBooleanExtra("translate", false);

        maxElevation = getResources().getDimension(R.dimen.toolbar_elevation);

        langTitle.setText(getString(isTranslate ? R.string.settings_translate : R.string.settings_language));
        DeviceInfo deviceInfo = new DeviceInfo(this);
        appBar = findViewById(R.id.appBar_lang);

        Toolbar toolbar = findViewById(R.id.id_toolbar);
        toolbar.setNavigationIcon(createNavigationIcon());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        fab = findViewById(R.id.fab);

        recyclerView = findViewById(R.id.rv_lang);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // At the top the offset resets, so elevation restarts from zero on the next scroll
                // down.
                if (!recyclerView.canScrollVertically(-1)) {
                    ViewCompat.setElevation(appBar, 0);
                    scrollOffset = 0;
                } else {
                    // dy is doubled so elevation reaches its maximum after half the app bar
                    // height. Example: with a 200 px app bar, 50 px of scrolling gives offset 100
                    // and half of maxElevation.
                    scrollOffset += dy * 2;
                    elevation = maxElevation * Math.min(1f, (scrollOffset / appBar.getHeight()));
                    ViewCompat.setElevation(appBar, elevation);
                }
            }
        });

        adapter = new LanguageAdapter(getResources()
                .getStringArray(R.array.lang_list), this);

        // The mode is fixed here by which listener the adapter receives. The adapter reads that to
        // show check boxes or plain text.
        if (isMulti) {
            fab.setOnClickListener(this);
            adapter.restoreSelection(isTranslate ? deviceInfo.getTranslateLanguages() : deviceInfo.getLanguages());
            adapter.setMultiSelectListener(this);
            // Shares the adapter's list object instead of copying it.
            selectedLanguages = adapter.getSelectedLanguages();
            updateChips();
        } else {
            adapter.setCurrentLanguage(deviceInfo.getLanguage());
            adapter.setSingleSelectListener(this);
            fab.setVisibility(View.GONE);
            chipGroup.setVisibility(View.GONE);
        }
        recyclerView.setAdapter(adapter);
        // Must be found before the insets listener below is set, because that listener pads it.
        adContainer = findViewById(R.id.adContainer);

        View root = findViewById(android.R.id.content);
        // Lays the content out behind the status and navigation bars. onApplyWindowInsets adds the
        // padding back.
        root.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> LanguageActivity2.this.onApplyWindowInsets(v, insets));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys must match onSaveInstanceState.
        scrollOffset = savedInstanceState.getFloat("DY");
        elevation = savedInstanceState.getFloat("elev");
        ViewCompat.setElevation(appBar, elevation);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("DY", scrollOffset);
        outState.putFloat("elev", elevation);
    }
}
