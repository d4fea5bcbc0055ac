package it.mirko.transcriber.bug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import it.mirko.transcriber.R;

/**
 * Draws nine particles falling through the view and, while running is true, a seconds counter in
 * the center. Each frame advances every particle, so the view animates continuously once attached.
 */
public class BubbleView extends View {
    private Context context;
    Particle[] bubbles = new Particle[9];
    boolean running = false;
    Paint paint;
    Paint timerPaint;
    int frameCount;
    private long startTime;
    private long elapsedSeconds;

    private int primaryColor;
    private int secondaryColor;
    private int tertiaryColor;
    private Bitmap currentBitmap;
    private Bitmap normalBitmap;
    private Bitmap alternateBitmap;
    private Rect textBounds = new Rect();

    public BubbleView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public BubbleView(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        init(c);
    }

    /**
     * textBounds is reused across frames, so the clip size must be read before getTextBounds
     * overwrites it. Example: a 400x200 clip and text 60 wide with left 2 gives x = 200 - 30 - 2 =
     * 168.
     */
    private void drawCenteredText(Canvas canvas, Paint paint, String text) {
        canvas.getClipBounds(textBounds);
        int cHeight = textBounds.height();
        int cWidth  = textBounds.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float x = cWidth / 2f - textBounds.width() / 2f - textBounds.left;
        // y is the baseline, so the text box's own bottom is subtracted to center the visible
        // glyphs vertically.
        float y = cHeight / 2f + textBounds.height() / 2f - textBounds.bottom;
        canvas.drawText(text, x, y, paint);
    }

    /**
     * For a BitmapDrawable the drawable's own bitmap is returned and nothing new is allocated.
     * Other drawables are rendered into a fresh ARGB_8888 bitmap.
     */
    public static Bitmap toBitmap(Drawable d) {

        if (d instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // createBitmap rejects zero or negative sizes, so drawables without an intrinsic size get
        // a 1x1 bitmap.
        if (d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        return bitmap;
    }

    private void init(Context context) {
        this.context = context;
        // Paint for drawing bubbles
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Paint for drawing the timer text
        timerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timerPaint.setTextSize(60);

        // Load colors
        primaryColor = androidx.core.content.ContextCompat.getColor(context, R.color.primary);
        secondaryColor = androidx.core.content.ContextCompat.getColor(context, R.color.secondary);
        tertiaryColor = androidx.core.content.ContextCompat.getColor(context, R.color.tertiary);

        paint.setColor(primaryColor);

        // Initialize particles
        for (int i = 0; i < bubbles.length; i++) {
            bubbles[i] = new Particle();
        }

        // Load drawables and convert them to bitmaps
        loadBitmaps();
    }

    private Bitmap loadEmptyBitmap() {
        return BubbleView.toBitmap(ContextCompat.getDrawable(context, R.drawable.ic_empty));
    }

    // Method to load drawables and convert them to bitmaps
    private void loadBitmaps() {
        normalBitmap = loadEmptyBitmap();

        alternateBitmap = loadEmptyBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // frameCount only grows while running, so the start time is captured once, on the first
        // running frame.
        if (running && frameCount == 0) {
            startTime = System.currentTimeMillis();
        }

        for (int i = 0; i < bubbles.length; i++) {
            // Set the paint color and style based on the position of the particle
            if ((i % 5) == 0) {
                paint.setColor(tertiaryColor);
                paint.setStyle(Paint.Style.STROKE);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(primaryColor);
            }
            // Update particle position
            bubbles[i].update((int) (getHeight() - this.getTranslationY()));
            // Start the flight animation for every 8th particle
            if ((i % 8) == 0) {
                // Of indices 0 to 8, only 0 and 8 enter flight. Secondary replaces the color set
                // above but keeps that style, so particle 0 is a secondary stroke.
                bubbles[i].startFlight();
                paint.setColor(secondaryColor);
            }
            // Draw particle with bitmap or as a circle based on the 'active' flag
            if (bubbles[i].active) {
                // Check if the bubble should have the alternate bitmap
                if (((i * 2) % 9) == 0) {
                    // With nine particles, (i * 2) % 9 is zero only for i = 0, so only the first
                    // particle takes the alternate bitmap.
                    currentBitmap = alternateBitmap;
                } else {
                    currentBitmap = normalBitmap;
                }

                // Set the bitmap for the particle if not already set
                if (bubbles[i].bitmap == null) {
                    // A bitmap is assigned once and kept until a reset raises bitmapChanged.
                    bubbles[i].setBitmap(currentBitmap);
                }
                // Draw the rotated bitmap
                bubbles[i].drawRotatedBitmap(canvas, paint);
            } else {
                bubbles[i].draw(canvas, paint);
            }
            // If the particle was reset while carrying a bitmap, give it a new one
            if (bubbles[i].bitmapChanged) {
                // The replacement happens after drawing, so the new bitmap first shows on the next
                // frame.
                bubbles[i].bitmap = loadEmptyBitmap();
                bubbles[i].bitmapChanged = false;
            }
        }
        // Trigger a redraw
        invalidate();
        // Update and draw the timer text if the timer is running
        if (running) {
            // Elapsed time is refreshed every 60 running frames, not every frame. The display
            // shows seconds modulo 60, so 75 s reads "15".
            if (frameCount % 60 == 0) {
                elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
            }
            drawCenteredText(canvas, timerPaint, String.valueOf(elapsedSeconds % 60));
            frameCount++;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Set particle dimensions and initial position
        for (int i = 0; i < bubbles.length; i++) {
            // setHeight must come before placeRandomly, which reads the stored height for the
            // starting vertical spread. Every layout pass re-scatters all particles.
            bubbles[i].setHeight(getHeight());
            bubbles[i].placeRandomly(getWidth(), getHeight());
        }
    }
}
