/*
 * Saves a canvas layer with the given bounds and alpha, passing an extra flags argument on API
 * level 21 and below.
 */
package app.graphics;

import android.graphics.Canvas;
import android.os.Build;

public abstract class CanvasCompat {
    public static int saveLayerCompat(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        if (Build.VERSION.SDK_INT <= 21) {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha, 31);
        }
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }
}
