package app.util2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Ring drawable with a centred text, used as the image of the temperature buttons and room
 * setpoint icons. The coloured arc covers progress between min and max (a full ring by default),
 * clockwise from startAngle (0 = three o'clock, -90 = twelve o'clock); inside it the disc is filled
 * with fillColor (white by default, 0 leaves it clear) and the text is written in the ring colour.
 */
public class RingProgressView extends Drawable {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final Rect textBounds = new Rect();

    private int min = 0;
    private int max = 100;
    private int progress = 100;
    /**
     * The value the arc is drawn at; during a sweep it trails progress and reaches it at the end.
     */
    private float drawnProgress = 100;
    private int startAngle = -90;
    private String text = "";
    private boolean showText = true;
    private boolean animated = true;
    private ValueAnimator animator;

    public RingProgressView(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(4 * density);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setColor(Color.BLACK);
    }

    public void setColor(int color) {
        ringPaint.setColor(color);
        textPaint.setColor(color);
        invalidateSelf();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidateSelf();
    }

    /**
     * Thickness of the ring in pixels.
     */
    public void setStrokeWidth(float width) {
        ringPaint.setStrokeWidth(width);
        invalidateSelf();
    }

    public void setMin(int min) {
        this.min = min;
        invalidateSelf();
    }

    public void setMax(int max) {
        this.max = max;
        invalidateSelf();
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidateSelf();
    }

    /**
     * Moves the arc to the new value, sweeping to it when animated.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        // A running sweep is stopped, so the new one starts from where the arc stands now and two
        // animators never write drawnProgress.
        if (animator != null) {
            animator.cancel();
        }
        if (animated) {
            // Starts at drawnProgress, not at the old progress, so the arc does not jump back.
            animator = ValueAnimator.ofFloat(drawnProgress, progress);
            animator.addUpdateListener(a -> {
                drawnProgress = (float) a.getAnimatedValue();
                invalidateSelf();
            });
            animator.start();
        } else {
            drawnProgress = progress;
            invalidateSelf();
        }
    }

    /**
     * Applies only to later setProgress calls; a sweep already running goes on.
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float stroke = ringPaint.getStrokeWidth();
        // The stroke is centred on the oval, so taking it off keeps the ring inside the bounds: a
        // 48 px box with a 4 px stroke gives a 44 px oval whose outer edge reaches 48 px.
        float size = Math.min(b.width(), b.height()) - stroke;
        // Bounds no wider than the stroke leave nothing to draw.
        if (size <= 0) {
            return;
        }
        ringRect.set(b.exactCenterX() - size / 2, b.exactCenterY() - size / 2,
                b.exactCenterX() + size / 2, b.exactCenterY() + size / 2);

        // A fill colour with alpha 0 leaves the disc clear.
        if (Color.alpha(fillPaint.getColor()) != 0) {
            canvas.drawOval(ringRect, fillPaint);
        }
        float range = max - min;
        // The fraction is clamped to 0 to 1; max not above min gives an empty arc. For min 10, max
        // 30 and progress 20 the arc is 180 degrees.
        float fraction = range > 0 ? Math.max(0, Math.min(1, (drawnProgress - min) / range)) : 0;
        canvas.drawArc(ringRect, startAngle, 360 * fraction, false, ringPaint);

        if (showText && !text.isEmpty()) {
            // Text a third of the ring high, shrunk when it is wider than 70 % of the ring.
            textPaint.setTextSize(size / 3);
            float width = textPaint.measureText(text);
            if (width > size * 0.7f) {
                // The text is scaled to exactly 70 %: size 90 gives text size 30; a width of 80 is
                // above 63, so the size becomes 30 * 63 / 80, about 23.6.
                textPaint.setTextSize(textPaint.getTextSize() * size * 0.7f / width);
            }
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Moves the baseline by the text's own vertical centre, so the glyphs, not the
            // baseline, sit at the ring's centre.
            canvas.drawText(text, b.exactCenterX(), b.exactCenterY() - textBounds.exactCenterY(), textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        ringPaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ringPaint.setColorFilter(colorFilter);
        fillPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the edges are anti-aliased and the disc may be left clear.
        return PixelFormat.TRANSLUCENT;
    }
}
