package it.mirko.transcriber.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;

import it.mirko.transcriber.R;

public class DotsView extends View {
    private String className = getClass().getCanonicalName();

    private Paint activePaint;
    private Paint dimPaint;
    private Paint brokenPaint;

    private int dotSize;

    private boolean indeterminate;
    private boolean animating;
    private boolean broken;

    private int activeIndex;

    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();


    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints(context);
    }

    private void initPaints(Context context) {
        dotSize = context.getResources().getDimensionPixelSize(R.dimen.dot_size);

        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(ContextCompat.getColor(context, R.color.wa_ac));

        dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dimPaint.setColor(activePaint.getColor());
        dimPaint.setAlpha(100);

        brokenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brokenPaint.setColor(Color.WHITE);
        brokenPaint.setStrokeWidth(dotSize / 4);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Ignores the parent's constraints: one dot wide and five dots tall, fitting three dots
        // with a one-dot gap between each.
        setMeasuredDimension(dotSize, 5 * dotSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x = getMeasuredWidth() / 2;

        for (int i = 0; i < 3; i++) {
            // Reduces to x + i * (2x + dotSize); with dotSize 20 the centres are 10, 50 and 90 in
            // a 100px height. The radius dotSize / 2 - 2 leaves a 2px margin.
            float y = (i + 1) * x + dotSize * i + i * x;
            if (indeterminate) {
                // Reset on every indeterminate frame because the determinate branch sets this
                // paint to full alpha.
                dimPaint.setAlpha(100);
                canvas.drawCircle(x, y, dotSize / 2 - 2, dimPaint);

                if (i == activeIndex) {
                    // Called on every frame but only starts a cycle when none is running; the
                    // fading alpha lives in activePaint.
                    animateActiveDot();
                    float activeY = (activeIndex + 1) * x + dotSize * activeIndex + activeIndex * x;
                    canvas.drawCircle(x, activeY, dotSize / 2 - 2, activePaint);
                }
            }
            else {
                dimPaint.setAlpha(255);
                if (broken) {
                    if (i == 1) {
                        // Draw a cross in place of the middle dot
                        float offset = brokenPaint.getStrokeWidth() / 2;
                        // Inset by half the stroke so the line caps stay inside the view and the
                        // dot's height.
                        canvas.drawLine(0 + offset, y + dotSize / 2 - offset, getWidth() - offset, y - dotSize / 2 + offset, brokenPaint);
                        canvas.drawLine(0 + offset, y - dotSize / 2 + offset, getWidth() - offset, y + dotSize / 2 - offset, brokenPaint);
                    }
                    else {
                        canvas.drawCircle(x, y, dotSize / 2 - 2, dimPaint);
                    }
                }
                else {
                    canvas.drawCircle(x, y, dotSize / 2 - 2, dimPaint);
                }
            }
        }
    }

    private void animateActiveDot() {
        if (!animating) {
            animating = true;


            // Both animators start together; animator2 waits for animator1's duration, so each dot
            // fades in over 600ms and out over 300ms.
            ValueAnimator animator1 = ObjectAnimator.ofInt(0, 255);
            animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    activePaint.setAlpha((int) animation.getAnimatedValue());
                    invalidate();
                }
            });

            ValueAnimator animator2 = ObjectAnimator.ofInt(255, 0);
            animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    activePaint.setAlpha((int) animation.getAnimatedValue());
                    invalidate();
                }
            });
            animator2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Moves to the next dot, wrapping 0..2. Clearing animating lets the next draw
                    // start the cycle again.
                    activeIndex++;
                    if (activeIndex > 2) activeIndex = 0;
                    animating = false;
                }
            });

            animator1.setDuration(600);
            animator1.setInterpolator(accelerateInterpolator);
            animator1.start();

            animator2.setDuration(300);
            animator2.setInterpolator(decelerateInterpolator);
            animator2.setStartDelay(animator1.getDuration());
            animator2.start();
        }
    }

    public void setIndeterminate(boolean enabled) {
        // Broken is cleared here, and it is only drawn when not indeterminate.
        broken = false;
        indeterminate = enabled;
        invalidate();
    }

    public void setBroken(boolean enabled) {
        broken = enabled;
        invalidate();
    }
}
