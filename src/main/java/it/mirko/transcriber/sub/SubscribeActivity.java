package it.mirko.transcriber.sub;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import it.mirko.transcriber.R;

import j1.ProductDetails;

import k5.SubscriptionManager;

import java.util.List;
import java.util.Locale;

/**
 * Subscription screen drawn behind the system bars; the subscribe button stays hidden until the
 * subscription manager reports a result.
 */
public class SubscribeActivity extends AppCompatActivity implements View.OnClickListener {

    // UI
    private MaterialButton subscribeButton;
    private ViewGroup contentContainer;
    private ViewGroup buttonContainer;
    // the button container's own padding, that the insets are added to
    private final Rect buttonPadding = new Rect();

    // Manager acquisti
    private SubscriptionManager subscriptionManager;

    // ──────────────────────── Window Inset ────────────────────────

    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        // Top comes from all system bars and bottom only from the navigation bar; the top goes to
        // the scroll container, the bottom and sides to the button container.
        int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        int bottom =
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        int left = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                .left;
        int right =
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).right;

        buttonContainer.setPadding(
                buttonPadding.left + left,
                buttonContainer.getPaddingTop(),
                buttonPadding.right + right,
                buttonPadding.bottom + bottom);

        // The content container's own left and right padding is replaced, not added to.
        contentContainer.setPadding(
                left,
                contentContainer.getPaddingTop(),
                right,
                contentContainer.getPaddingBottom());

        ViewGroup scrollContainer = findViewById(R.id.scrollContainer);
        scrollContainer.setPadding(
                scrollContainer.getPaddingLeft(),
                top,
                scrollContainer.getPaddingRight(),
                scrollContainer.getPaddingBottom());

        // Returned unconsumed so child views still receive the same insets.
        return insets;
    }

    // ──────────────────────── Callbacks ────────────────────────

    private void updatePrice(List<ProductDetails> productDetails) {
        String priceString = null;
        // Uses the price of the first product that has at least one offer; if none has one, the
        // button keeps its current text.
        for (ProductDetails details : productDetails) {
            if (details.getOffers() != null && !details.getOffers().isEmpty()) {
                priceString = details.getFormattedPrice();
                break;
            }
        }
        if (priceString != null) {
            // price_month must take exactly one string argument for the formatted price.
            subscribeButton.setText(String.format(Locale.getDefault(), getString(R.string.price_month), priceString));
        }
    }

    private void onSubscriptionResult(
            boolean ownsSubscription,
            boolean showToast,
            boolean finishActivity) {
        // Without a toast the button is revealed so the user can subscribe; with one, the screen
        // closes after the toast.
        if (!showToast) {
            subscribeButton.setVisibility(View.VISIBLE);
            TransitionManager.beginDelayedTransition((ViewGroup) getWindow().getDecorView());
        } else {
            Toast.makeText(this, "Subscribed", Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    private android.graphics.drawable.Drawable buildNavigationIcon() {
        Drawable nav = ContextCompat.getDrawable(this, R.drawable.ic_action_back);
        // A missing drawable yields null, which leaves the toolbar without a navigation icon.
        if (nav == null) return null;

        // Wrapping lets the tint apply through the compat path on older platform versions.
        Drawable wrapped = DrawableCompat.wrap(nav);
        int tint = ContextCompat.getColor(this, R.color.menu_action_tint);
        DrawableCompat.setTint(wrapped, tint);
        return wrapped;
    }

    // ──────────────────────── Lifecycle ────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        subscribeButton = findViewById(R.id.subscribe_button);
        subscriptionManager = new SubscriptionManager(this);

        contentContainer = findViewById(R.id.coordinator);
        buttonContainer = findViewById(R.id.button_container);
        // Recorded before any insets arrive, so each inset pass adds to the layout padding instead
        // of to the previous pass's result.
        buttonPadding.set(buttonContainer.getPaddingLeft(), buttonContainer.getPaddingTop(),
                buttonContainer.getPaddingRight(), buttonContainer.getPaddingBottom());

        // Rendo la status‑bar trasparente
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);

        // These flags let content extend under the status and navigation bars, which is why
        // applyWindowInsets pads the views by hand.
        findViewById(R.id.coordinator).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(buildNavigationIcon());

        toolbar.setNavigationOnClickListener(this);

// Observer inset
        ViewCompat.setOnApplyWindowInsetsListener(contentContainer, this::applyWindowInsets);

        subscriptionManager.setProductsListener(this::updatePrice);
        subscriptionManager.setResultListener(this::onSubscriptionResult);

        // Hidden until onSubscriptionResult makes it visible.
        subscribeButton.setVisibility(View.GONE);

        subscribeButton.setOnClickListener(this::onSubscribeClicked);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the subscription manager created in onCreate.
        subscriptionManager.release();
        Log.e("SubscribeActivity", "onDestroy: ");
    }

    // ──────────────────────── Actions ────────────────────────

    private void onSubscribeClicked(View view) {
        subscriptionManager.launchSubscription();
    }

    // ──────────────────────── Nav ────────────────────────
    @Override
    public void onClick(View v) {
        // Only the toolbar navigation is registered with this listener, so any click here acts as
        // back.
        onBackPressed();
    }
}
