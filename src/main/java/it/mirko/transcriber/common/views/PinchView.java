package it.mirko.transcriber.common.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Text view whose size follows a two-finger pinch and toggles on double tap; scale multiplies the
 * creation-time text size and stays between 1 and 2.2.
 */
public class PinchView extends AppCompatTextView implements View.OnTouchListener {

    private static final float MAX_ZOOM = 2.2f;
    private static final float MIN_ZOOM = 1f;

    private final float baseTextSize;

    private float scale = 1f;
    private float startDistance;
    private float startScale;

    private boolean scaleEnabled = true;
    private final Runnable clickRunnable = this::performClick;
    private final Handler handler;

    private final GestureDetector gestureDetector;

    public PinchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Linear and subpixel text let glyphs follow fractional sizes, so the text grows smoothly
        // during a pinch instead of jumping.
        setPaintFlags(getPaintFlags() | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        handler = new Handler(context.getMainLooper());

        // Captured once from the XML attributes; every later size is this value times scale.
        baseTextSize = getTextSize();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            private void applyAnimatedScale(ValueAnimator animator) {
                // The animator runs in scale divided by 1,000,000, and this multiplies it back;
                // for example, 0.0000022 becomes 2.2.
                scale = (float) animator.getAnimatedValue() * 1_000_000;   // applico il moltiplicatore
                setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * scale);
            }

            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                // A second tap inside the double-tap timeout cancels the click queued by the
                // first, so a double tap never also clicks.
                handler.removeCallbacks(clickRunnable);
                return true;
            }

            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                // Zooms out when the text is more than 1.5 times its base size, otherwise zooms in
                // to the maximum.
                float target = (getTextSize() > baseTextSize * 1.5f) ? MIN_ZOOM / 1_000_000 : 1 * MAX_ZOOM / 1_000_000;
                ValueAnimator va = ValueAnimator.ofFloat(scale / 1_000_000, target);
                va.addUpdateListener(a -> applyAnimatedScale(a));
                va.setInterpolator(new FastOutSlowInInterpolator());
                va.start();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(@NonNull MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                // The click waits out the double-tap timeout so onDown of a second tap can still
                // cancel it.
                handler.postDelayed(clickRunnable, ViewConfiguration.getDoubleTapTimeout());
                return super.onSingleTapUp(e);
            }
        });

        setOnTouchListener(this);
    }

    private float pointerDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While disabled, every touch is consumed, so taps and double taps do nothing.
        if (!scaleEnabled) {
            return true;
        }

        // pointerDistance reads pointer index 1, so pinch handling runs only with exactly two
        // fingers; anything else goes to the gesture detector.
        if (event.getPointerCount() != 2) {
            return gestureDetector.onTouchEvent(event);
        }

        float distance = pointerDistance(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Keeps a scrolling parent from taking over the gesture while two fingers are
                // down.
                getParent().requestDisallowInterceptTouchEvent(true);
                startDistance = distance;
                startScale = scale;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                performClick(); // Chiama esplicitamente performClick
                break;

            default:
                // Each 500 px of added finger spread doubles the scale: from 1, spreading 250 px
                // gives about 1.41, and pinching 500 px closer gives 0.5, which is clamped to 1.
                float factor = (float) Math.pow(2.0, (distance - startDistance) / 500f);
                scale = startScale * factor;
                scale = Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, scale));
                setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * scale);
        }

        return true;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
        setOnTouchListener(this);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
