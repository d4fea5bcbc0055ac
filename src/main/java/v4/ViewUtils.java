package v4;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class ViewUtils {

    // maps value from the range start1..stop1 onto start2..stop2
    public static float map(float value, float start1, float stop1, float start2, float stop2) {
        // Not clamped: values outside start1..stop1 extrapolate. Example: map(5, 0, 10, 100, 200)
        // = 150. If start1 equals stop1 the result is NaN or infinite.
        return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int color) {
        // mutate() keeps the tint off other drawables loaded from the same resource, which share
        // its state.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
