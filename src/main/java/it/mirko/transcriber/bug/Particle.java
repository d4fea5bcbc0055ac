package it.mirko.transcriber.bug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

import v4.ViewUtils;

/**
 * A falling dot or bitmap. Velocity grows by acceleration on every update, so motion is per frame,
 * not per unit of time.
 */
public class Particle {
    float posX, posY, velocity;
    float acceleration;
    int width;
    private int height;
    float radius;
    private int alpha;
    final float dampingMax = 0.005f;
    final float dampingMin = 0.00001f;
    int sizeBase = 5;
    int sizeRange = 50;
    Bitmap bitmap;
    boolean active = false;
    boolean bitmapChanged = false;
    Random random;

    public Particle() {
        random = new Random();
    }

    private void reset(int width) {
        this.width = width;
        // Example: width 1000 gives sizeBase 20, sizeRange 100 and a radius from 20 to 119. A
        // width under 10 makes nextInt's bound zero, which throws.
        sizeBase = width / 50;
        sizeRange = width / 10;
        radius = random.nextInt(sizeRange) + sizeBase;
        posX = random.nextInt((int)(width - radius * 2)) + radius;
        // Respawns just above the top edge.
        posY = -radius;
        acceleration = ViewUtils.map(radius, sizeBase, sizeBase + sizeRange, dampingMax, dampingMin);
    }

    public void update(int height) {
        this.height = height;
        int bitmapHeight = 0;
        if(bitmap != null) {
            bitmapHeight = bitmap.getHeight();
        }
        // The particle is off the bottom once past height plus its diameter and any bitmap height.
        // It then respawns at the top, at rest.
        if (posY > height + radius * 2 + bitmapHeight){
            if(bitmap != null) {
                bitmapChanged = true;
            }
            velocity = 0;
            reset(width);
        }
        else {
            velocity += acceleration;
        }
        posY += velocity;
    }

    public void placeRandomly(int width, int height) {
        this.width = width;
        sizeBase = width / 50;
        // The size range is narrower than in reset: width 900 gives a radius from 18 to 47. Width
        // must be at least 30 and height at least 1, or nextInt throws.
        sizeRange = width / 30;
        radius = random.nextInt(sizeRange) + sizeBase;
        posX = random.nextInt((int)(width - radius * 2)) + radius;
        // Spreads start positions over [-height, height) using the stored height, so some
        // particles begin above the view.
        posY = random.nextInt(height * 2) - this.height;
        acceleration = ViewUtils.map(radius, sizeBase, sizeBase + sizeRange, dampingMax, dampingMin);
    }

    public void draw(Canvas canvas, Paint paint) {
        alpha = (int)ViewUtils.map(radius, sizeBase, sizeBase + sizeRange, 200, 20);
        // Active particles are drawn opaque at full radius. Inactive ones pulse in size with posY.
        paint.setAlpha(active ? 255 : Math.max(0, alpha));
        paint.setStrokeWidth(ViewUtils.map(radius, sizeBase, sizeBase + sizeRange, 2, 4));
        float sinInput = ViewUtils.map(posY, -height + sizeRange, height - radius, (float)-Math.PI, (float)Math.PI);
        float radiusOut = active ? radius : (float)(radius * Math.sin(sinInput));
        canvas.drawCircle(posX, posY, radiusOut, paint);
    }

    /**
     * bitmap must be non-null; callers assign it before calling.
     */
    public void drawRotatedBitmap(Canvas canvas, Paint paint) {
        float inputValue = (float) Math.sin(ViewUtils.map(posY, -radius, height - radius, -15.707963f, 0));
        float angle = ViewUtils.map(inputValue, -1.0f, 1.0f, 45, -45);
        // Save the current state of the canvas
        canvas.save();

        // Rotate the canvas based on the bubble's posY value
        float rotationPivotX = posX;
        float rotationPivotY = posY;
        // Rotating 180 degrees about the draw point makes the bitmap extend up and left of posX,
        // posY.
        canvas.rotate(angle + 180, rotationPivotX, rotationPivotY);

        // Draw the bitmap at the bubble's position
        canvas.drawBitmap(bitmap, posX, posY, paint);

        // Restore the canvas state to the previous saved state
        canvas.restore();
    }

    public void startFlight() {
        // Nothing in this class clears active. radius is recomputed from posY and can turn
        // negative.
        active = true;
        float inputValue = ViewUtils.map(posY, -height, height, (float)-Math.PI, (float)Math.PI);
        radius = (float)(sizeBase * Math.sin(inputValue));
        inputValue = (float) Math.sin(ViewUtils.map(posY, -radius, height - radius, -15.707963f, 0));
        posX = posX + inputValue;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
