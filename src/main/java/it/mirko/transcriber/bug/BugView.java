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

import java.util.Random;

import v4.ViewUtils;

/**
 * Nine particles fall each frame. The bitmaps they carry are usually blank but sometimes a tinted
 * icon.
 */
public class BugView extends View {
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
    private int errorColor;
    private Bitmap currentBitmap;
    private Bitmap normalBitmap;
    private Bitmap alternateBitmap;
    private Rect textBounds = new Rect();
    /**
     * Indices come from rand.nextInt(iconIds.length), so entries can be added or removed without
     * other changes.
     */
    private int[] iconIds = {R.drawable.ic_crown, R.drawable.ic_star, R.drawable.ic_premium, R.drawable.ic_action_buy, R.drawable.ic_star_outline};

    public BugView(Context c, AttributeSet attrs) {

        this(c, attrs, 0);
    }

    public BugView(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        init(c);
    }

    /**
     * Clip width and height must be read before getTextBounds reuses textBounds for the text box.
     * That box's left and bottom offsets are subtracted so the glyphs, not the baseline origin,
     * sit in the center.
     */
    private void drawCenteredText(Canvas canvas, Paint paint, String text) {
        canvas.getClipBounds(textBounds);
        int cHeight = textBounds.height();
        int cWidth  = textBounds.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float x = cWidth / 2f - textBounds.width() / 2f - textBounds.left;
        float y = cHeight / 2f + textBounds.height() / 2f - textBounds.bottom;
        canvas.drawText(text, x, y, paint);
    }


    /**
     * Returns the BitmapDrawable's own bitmap when present. Anything else is drawn into a new
     * ARGB_8888 bitmap at its intrinsic size.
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
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timerPaint.setTextSize(60);

        primaryColor = androidx.core.content.ContextCompat.getColor(context, R.color.primary);
        secondaryColor = androidx.core.content.ContextCompat.getColor(context, R.color.secondary);
        tertiaryColor = androidx.core.content.ContextCompat.getColor(context, R.color.tertiary);
        errorColor = androidx.core.content.ContextCompat.getColor(context, R.color.error);

        paint.setColor(primaryColor);

        for (int i = 0; i < bubbles.length; i++) {
            bubbles[i] = new Particle();
        }

        // Load drawables and convert them to bitmaps
        loadBitmaps();
    }

    // Returns a randomly tinted icon about one time in five, otherwise the empty drawable
    private Bitmap createRandomBitmap() {
        boolean showIcon = (new Random().nextInt(5) == 3);

        if(showIcon) {
            int[] colors = {primaryColor, secondaryColor, tertiaryColor};
            Random rand = new Random();
            int randomImageIndex = rand.nextInt(iconIds.length);
            // The bound 3 has to match the length of colors above.
            int randomColorIndex = rand.nextInt( 3);
            return BugView.toBitmap(ViewUtils.getTintedDrawable(context, iconIds[randomImageIndex], colors[randomColorIndex]));
        } else {
            return BugView.toBitmap(ContextCompat.getDrawable(context, R.drawable.ic_empty));
        }
    }

    // Method to load drawables and convert them to bitmaps
    private void loadBitmaps() {
        // Both bitmaps are chosen once here. Every particle that takes one shares that same object
        // until it is reset.
        normalBitmap = createRandomBitmap();

        alternateBitmap = createRandomBitmap();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        // The start time is taken on the first running frame only, since frameCount advances only
        // while running.
        if(running && frameCount == 0) {
            startTime = System.currentTimeMillis();
        }
        for (int i = 0; i < bubbles.length; i++) {
            if((i % 5) == 0) {
                paint.setColor(tertiaryColor);
                paint.setStyle(Paint.Style.STROKE);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(primaryColor);
            }
            bubbles[i].update((int) (getHeight() -  this.getTranslationY()));
            if((i % 3) == 0) {
                // Indices 0, 3 and 6 enter flight. The secondary color replaces the one set above
                // while the style stays, so particle 0 is a secondary stroke.
                bubbles[i].startFlight();
                paint.setColor(secondaryColor);
            }
            if (bubbles[i].active) {
                // For i below 9, (i * 2) % 3 is zero exactly for 0, 3 and 6, so the flying
                // particles carry the alternate bitmap.
                if(((i * 2) % 3) == 0) {
                    currentBitmap = alternateBitmap;
                } else {
                    currentBitmap = normalBitmap;
                }

                if (bubbles[i].bitmap == null) {
                    bubbles[i].setBitmap(currentBitmap);
                }
                bubbles[i].drawRotatedBitmap(canvas, paint);
            } else {
                bubbles[i].draw(canvas, paint);
            }
            if(bubbles[i].bitmapChanged) {
                // A particle that left the bottom while carrying a bitmap gets a fresh random one,
                // visible from the next frame.
                bubbles[i].bitmap = createRandomBitmap();
                bubbles[i].bitmapChanged = false;
            }
        }
        // Schedules the next frame on the display's animation tick, so the view keeps redrawing.
        postInvalidateOnAnimation();
        if (running) {
            // Elapsed seconds are recomputed every 60 running frames. They are shown modulo 60, so
            // 125 s displays "5".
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
        for (int i = 0; i < bubbles.length; i++) {
            // placeRandomly reads the stored height, so setHeight goes first.
            bubbles[i].setHeight(getHeight());
            bubbles[i].placeRandomly(getWidth(), getHeight());
        }
    }
}
