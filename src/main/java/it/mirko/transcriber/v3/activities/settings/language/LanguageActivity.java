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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import it.mirko.transcriber.R;
import it.mirko.transcriber.v3.core.TranscriberCore;
import prefs.DeviceInfo;
import core.app.kit.features.billing.BillingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageActivity extends AppCompatActivity implements LanguageAdapter.MultiLanguageListener, LanguageAdapter.LanguageSelectionListener, View.OnClickListener, BillingManager.AdRemovalListener, BillingManager.PurchaseStateListener {

    private BillingManager purchaseManager;
    private RecyclerView recyclerView;
    private LanguageAdapter adapter;
    private ChipGroup chipGroup;
    private String logTag = getClass().getSimpleName();
    private List<String> selectedLanguages = new ArrayList<>();
    private final int maxLanguages = 3;
    private FloatingActionButton fab;
    private boolean purchased = false;
    private ViewGroup container, adContainer;
    private float scrollOffset, elevation, toolbarElevation;
    private AppBarLayout appBar;
    private Snackbar snackbar;

    /**
     * Returns null when the resource cannot be loaded, and the toolbar then shows no navigation
     * icon.
     */
    private Drawable createNavigationIcon() {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_action_close);
        if (drawable == null) {
            return null;
        } else {
            Drawable wrapped = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrapped, this.getResources().getColor(R.color.app_primary_dark_legacy));
            return wrapped;
        }
    }

    private void refreshChips() {
        chipGroup.removeAllViews();
        final String[] languages = getResources().getStringArray(R.array.lang_list);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedLanguages.size(); i++) {
            String spacer = i < selectedLanguages.size() - 1 ? ", " : "";
            builder.append(selectedLanguages.get(i)).append(spacer);
        }
        // The joined string is split again on the same ", " separator, so each selected name
        // becomes one chip only while no name contains ", ".
        final List<String> items = Arrays.asList(builder.toString().split(", "));
        for (int i = 0; i < items.size(); i++) {
            final Chip chip = new Chip(this);
            chip.setClickable(true);
            chip.setFocusable(true);
            chip.setCloseIconVisible(true);
            chip.setText(items.get(i));
            chip.setChipBackgroundColor(ContextCompat.getColorStateList(this, R.color.chip_color_state));
            chip.setCheckedIconVisible(false);
            chip.setTextColor(ContextCompat.getColorStateList(this, R.color.chip_text_color_state));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter is built from the same lang_list array, so the index of the
                    // matching name is also the list position to scroll to.
                    for (int i = 0; i < languages.length; i++) {
                        if (languages[i].equals(chip.getText().toString())) {
                            if (recyclerView.getLayoutManager() != null) {
                                recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), i);
                            }
                            HorizontalScrollView parent = (HorizontalScrollView) chipGroup.getParent();
                            // Centres the tapped chip in the strip: for a chip at left 400 and
                            // width 100 in a 300-wide strip, scrollX = 400 - 150 + 50 = 300, which
                            // puts the chip's centre (450) at the middle of the visible area.
                            ObjectAnimator animator = ObjectAnimator.ofInt(parent, "scrollX", chip.getLeft() - parent.getWidth() / 2 + chip.getWidth() / 2);
                            animator.setDuration(300L);
                            animator.start();
                        }
                    }
                }
            });
            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedLanguages.remove(chip.getText().toString());
                    adapter.updateSelection(selectedLanguages);
                    chipGroup.setVisibility(selectedLanguages.size() > 0 ? View.VISIBLE : View.GONE);
                    HorizontalScrollView parent = (HorizontalScrollView) chipGroup.getParent();
                    ObjectAnimator animator = ObjectAnimator.ofInt(parent, "scrollX", parent.getWidth() - chip.getWidth());
                    animator.setDuration(300L);
                    animator.start();
                }
            });
            chipGroup.addView(chip);
        }
        chipGroup.setVisibility(selectedLanguages.size() > 0 ? View.VISIBLE : View.GONE);
        // The chip and visibility changes above are animated on the next layout pass.
        TransitionManager.beginDelayedTransition(container);
        // Scrolls toward the end so the most recently added chip comes into view.
        ObjectAnimator animator = ObjectAnimator.ofInt((HorizontalScrollView) chipGroup.getParent(), "scrollX", chipGroup.getWidth());
        animator.setDuration(300L);
        animator.start();
    }

    @Override
    public void showPurchasePrompt() {
        snackbar.setText(getString(R.string.hint_buy_lang));
        snackbar.setAction(getString(R.string.hint_buy_lang_action), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseManager.launchPurchase(LanguageActivity.this);
            }
        });
        snackbar.show();
    }

    @Override
    public void onPurchaseChanged(boolean removed) {
        // Both the app-wide flag and this screen's copy change together. The FAB is restored to
        // full size in case it was shrunk.
        TranscriberCore.purchased = removed;
        purchased = removed;
        fab.animate().scaleX(1).scaleY(1).setDuration(210);
        adContainer.setVisibility(removed ? View.GONE : View.VISIBLE);
        Log.e(logTag, "onPurchase language: " + removed);
    }

    @Override
    public void onLanguageChosen(String lang) {
        Log.e(logTag, "onLangSelected: " + lang);
        Intent intent = new Intent();
        intent.putExtra("LANG", lang);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        purchaseManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Without a purchase, only 2 or 3 languages may be confirmed. With a purchase, any count
        // from 2 upward passes this check.
        if (!purchased && (selectedLanguages.size() < 2 || selectedLanguages.size() > 3)) {
            return;
        }
        // This is reached only with a purchase, and it still demands at least two languages.
        if (selectedLanguages.size() < 2) {
            Log.e(logTag, "onClick: gotcha");
            return;
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedLanguages.size(); i++) {
            String spacer = i < selectedLanguages.size() - 1 ? ", " : "";
            builder.append(selectedLanguages.get(i)).append(spacer);
        }
        Intent intent = new Intent();
        // The multi-language result uses the same "LANG" key as a single choice, with the names
        // joined by ", ".
        intent.putExtra("LANG", builder.toString());
        setResult(Activity.RESULT_OK, intent);
        // The result is set first, but the activity only closes once the FAB has finished
        // shrinking.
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
        // One indefinite snackbar is reused for every hint. Its text and action are reset before
        // each show.
        snackbar = Snackbar.make(langTitle, "", BaseTransientBottomBar.LENGTH_INDEFINITE);
        chipGroup = findViewById(R.id.chipContainer);
        snackbar.setAnchorView(chipGroup);
        // The application object must be TranscriberCore for this cast to succeed.
        purchaseManager = ((TranscriberCore) getApplicationContext()).getBillingManager();
        purchaseManager.addPurchaseStateListener(this);
        purchaseManager.addAdRemovalListener(this);
        // This starts from the app-wide flag and is kept current by onPurchaseChanged.
        purchased = TranscriberCore.purchased;
        boolean multi = getIntent().getBooleanExtra("multi", false);
        boolean translate = getIntent().getBooleanExtra("translate", false);
        toolbarElevation = getResources().getDimension(R.dimen.toolbar_elevation);

        langTitle.setText(getString(translate ? R.string.settings_translate : R.string.settings_language));

        DeviceInfo store = new DeviceInfo(this);
        appBar = findViewById(R.id.appBar_lang);
        final Toolbar toolbar = findViewById(R.id.id_toolbar);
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
        // Raise the app bar gradually as the list scrolls away from the top
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // At the top of the list the bar goes flat and the accumulated offset starts again
                // from zero.
                if (!recyclerView.canScrollVertically(-1)) {
                    ViewCompat.setElevation(appBar, 0);
                    scrollOffset = 0;
                } else {
                    // The offset grows at twice the scroll distance, so full elevation is reached
                    // after half the app bar height. For example, with a 112 px bar, scrolling 28
                    // px gives an offset of 56, a fraction of 0.5 and half of toolbarElevation.
                    scrollOffset += dy * 2;
                    float fraction = Math.min(1f, scrollOffset / appBar.getHeight());
                    elevation = fraction * toolbarElevation;
                    ViewCompat.setElevation(appBar, elevation);
                }
            }
        });
        adapter = new LanguageAdapter(getResources().getStringArray(R.array.lang_list), this);
        if (multi) {
            fab.setOnClickListener(this);
            // The translate extra decides which stored list seeds the selection.
            adapter.restoreSelection(translate ? store.getTranslateLanguages() : store.getLanguages());
            adapter.setMultiLanguageListener(this);
            // The adapter's selection must be taken before the chips are built from it.
            selectedLanguages = adapter.getSelectedLanguages();
            refreshChips();
        } else {
            adapter.setCurrentLanguage(store.getLanguage());
            adapter.setLanguageSelectionListener(this);
            fab.setVisibility(View.GONE);
            chipGroup.setVisibility(View.GONE);
        }
        recyclerView.setAdapter(adapter);
        adContainer = findViewById(R.id.adContainer);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The keys must match those written in onSaveInstanceState. Restoring the elevation keeps
        // the bar raised after recreation.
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

    @Override
    public void onMultiLanguagesSelected(final List<String> languages) {
        refreshChips();
        // With a purchase, the FAB is shown whenever at least two languages are picked.
        final float fabTY = languages.size() > 1 ? 0 : 1;
        float finalTY = fabTY;

        // Without a purchase only 2 to 3 languages may be combined; otherwise the FAB slides away
        if (!purchased) {
            finalTY = languages.size() > 1 && languages.size() <= 3 ? 0 : 1;
            // Above the free limit, the user is offered the purchase. Below two, the user is told
            // to pick more. Otherwise any shown hint is removed.
            if (languages.size() > maxLanguages) {
                snackbar.setText(getString(R.string.hint_buy_lang));
                snackbar.setAction(getString(R.string.hint_buy_lang_action), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaseManager.launchPurchase(LanguageActivity.this);
                    }
                });
                snackbar.show();
            } else if (languages.size() < 2) {
                snackbar.setText(getString(R.string.choose_at_least));
                snackbar.setAction(null, null);
                snackbar.show();
            } else {
                snackbar.dismiss();
            }
        } else {
            if (languages.size() < 2) {
                snackbar.setText(getString(R.string.choose_at_least));
                snackbar.setAction(null, null);
                snackbar.show();
            } else {
                snackbar.dismiss();
            }
        }
        // A value of 0 keeps the FAB in place. A value of 1 pushes it down by twice its height, so
        // a 56 px FAB moves 112 px out of view.
        fab.animate().translationY(finalTY * 2 * fab.getHeight()).setDuration(210).setInterpolator(new DecelerateInterpolator());

        selectedLanguages = languages;
        Log.e(logTag, "onMultiLangSelected: size " + selectedLanguages.size());
    }
}
