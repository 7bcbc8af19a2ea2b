/*
 * Draws a square hue picker: a shadowed rainbow ring cached in a bitmap on each size change, plus
 * a marker at the selected hue and a centre disc in the current color on every draw. The selection
 * is a hue in degrees and an intensity that getColor turns into saturation and brightness, and
 * setColor maps a color back into both. Touches outside the inner third set the hue from their
 * angle, then notify and redraw through posted runnables that run after the touch event returns.
 */
package pl.dorbezo.android.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private Bitmap colorBitmap;
    private RectF wheelRect;
    private Paint   markerPaint;
    private Paint   wheelPaint;
    /**
     * 100 is the pure hue; lower values darken toward black and higher ones fade toward white,
     * reaching saturation 0 at 200.
     */
    private int intensity = 100;
    private float hue = 0;
    int[] defaultColors = {
            Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
            Color.MAGENTA, Color.CYAN, Color.WHITE, 0xFF8080FF,
            0xFFFF8080, 0xFFFF8000
    };

    protected OnColorChangedListener listener;

    /**
     * A Handler built with no arguments uses the looper of the constructing thread, normally the
     * UI thread.
     */
    private Handler handler = new Handler();

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Paint of the marker circles
        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);

        // Paint of the color wheel
        wheelPaint = new Paint();
        wheelPaint.setAntiAlias(true);
        setLayerType(View.LAYER_TYPE_SOFTWARE, wheelPaint); // Needed for the wheel shadow
    }

    private void notifyListener() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onColorChanged(getColor());
            }
        });
    }

    private boolean isOutsideCenter(RectF rect, PointF touchPoint) {
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        float touchX = touchPoint.x;
        float touchY = touchPoint.y;
        // The threshold is a third of the rect's shorter side: for a 400 by 400 rect, touches
        // within about 133 px of the centre are not treated as wheel touches.
        double halfImageSize = Math.min(rect.width(), rect.height()) / 3.0;
        boolean isOutside = Math.sqrt(Math.pow(centerX - touchX, 2) + Math.pow(centerY - touchY, 2)) > halfImageSize;
        return isOutside;
    }

    private double angleOfTouch(RectF rect, PointF touched) {

        // take three points and the angle at the middle one
        PointF points[] =
                {
                        new PointF(rect.right, rect.centerY()),
                        new PointF(rect.centerX(), rect.centerY()),
                        touched
                };
        double CA = points[0].x - points[1].x;
        double CB = points[0].y - points[1].y;
        double AB = points[2].x - points[1].x;
        double DC = points[2].y - points[1].y;
        // The reference vector points right with zero y, so its atan2 is 0 and theta1 is minus the
        // touch angle, in screen coordinates where y grows downward.
        double theta1 = ((Math.atan2(CB, CA) - Math.atan2(DC, AB)));
        double angle = Math.toDegrees(theta1);
        // Maps to a clockwise angle in (0, 360]: a touch straight below the centre gives 90,
        // straight above gives 270, straight right gives 360.
        return (angle < 0) ? -angle : 360 - angle;
    }

    private Point polarToPoint(RectF rect, double radian) {
        Point point = new Point();
        double angle = radian * (Math.PI / 180.0);
        point.x = (int) (rect.left + rect.width() / 2 + rect.width() / 2 * Math.cos(angle));
        // The argument is in degrees. Example: a rect from 50 to 350 on both axes at 90 degrees
        // gives (200, 350), the bottom of the ring, the same direction angleOfTouch reports as 90.
        point.y = (int) (rect.top + rect.height() / 2 + rect.height() / 2 * Math.sin(angle));
        return point;
    }

    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    protected int getColor() {
        float sat = 1, bright = 1;

        // Example: intensity 150 gives saturation 0.5 and brightness 1, and intensity 40 gives
        // saturation 1 and brightness 0.4.
        if (intensity > 100)
            sat = (200 - intensity)/100f;

        if (intensity < 100)
            bright = 1 - (100 - intensity)/100f;

        int color = Color.HSVToColor(new float[]{hue, sat, bright});
        return color;
    }

    protected int getColorV() {
        return Color.HSVToColor(new float[]{hue, 1, 1});
    }

    public int getIntesity() {
        return intensity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(colorBitmap, 0, 0, new Paint());

        // Draw marker
        markerPaint.setStrokeWidth(1);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(getColor());
        Point arrow = polarToPoint(wheelRect, hue);
        canvas.drawOval(new RectF(arrow.x - 30, arrow.y - 30, arrow.x + 30, arrow.y + 30), markerPaint);

        // HSVToColor yields alpha 0xFF, so the mask leaves alpha 0x80, a half-transparent 50 px
        // halo around the solid 30 px disc.
        markerPaint.setColor(getColor()&0x80FFFFFF);
        canvas.drawOval(new RectF(arrow.x - 50, arrow.y - 50, arrow.x + 50, arrow.y + 50), markerPaint);

        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(getColor());
        int margin = 120;
        canvas.drawOval(new RectF((float) margin, (float) margin, (float) colorBitmap.getWidth() - margin, (float) colorBitmap.getHeight() - margin), markerPaint);
    }

    /**
     * Measure our view to be always a square
     *
     * @param widthMeasureSpec  width parameter
     * @param heightMeasureSpec height parameter
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Use the shorter edge so the view is a square
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero-size layout is skipped and keeps any previous bitmap and rect.
        if (h > 0 && w > 0) {
            colorBitmap = null;
            System.gc();
            colorBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // The 50 px inset leaves room for the 40 px stroke, 20 px each side of the path, plus
            // the 20 px shadow radius.
            wheelRect = new RectF(50, 50, colorBitmap.getWidth() - 50, colorBitmap.getHeight() - 50);
            Canvas canvas = new Canvas(colorBitmap);
            wheelPaint.setStrokeWidth(40);
            wheelPaint.setStyle(Paint.Style.STROKE);
            wheelPaint.setColor(Color.WHITE);

            wheelPaint.setShadowLayer(20, 0, 0, Color.BLACK);

            // This first pass draws a white ring with a black shadow; the gradient pass below
            // covers the white stroke, so only the shadow shows around it.
            canvas.drawArc(wheelRect, 0, 360, false, wheelPaint);

            wheelPaint.clearShadowLayer();
            // The sweep starts at the right and turns clockwise from red through yellow, green,
            // cyan, blue and magenta back to red, so the color at each angle matches that angle as
            // HSV hue.
            wheelPaint.setShader(new SweepGradient(wheelRect.centerX(), wheelRect.centerY(),
                    new int[]{0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
                            0xFF0000FF, 0xFFFF00FF, 0xFFFF0000}, null));
            canvas.drawArc(wheelRect, 0, 360, false, wheelPaint);
        }
    }

    /**
     * Handle touch events to fire the events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF touchPoint = new PointF(event.getX(), event.getY());
        if(event.getAction() == MotionEvent.ACTION_DOWN)
            if(isOutsideCenter(wheelRect, touchPoint)) {
                hue = (float)angleOfTouch(wheelRect, touchPoint);
                notifyListener();
                refresh();
                return true;
            }

        if(event.getAction() == MotionEvent.ACTION_MOVE)
            if(isOutsideCenter(wheelRect, touchPoint)) {
                hue = (float)angleOfTouch(wheelRect, touchPoint);
                notifyListener();
                refresh();
                return true;
            }
        return super.onTouchEvent(event);
    }

    protected void setColor(int parseColor) {
        float hsv[] = new float[3];
        Color.colorToHSV(parseColor, hsv);

        hue = hsv[0];
        // Black maps to 0, a color below full saturation maps to 200 minus saturation times 100
        // (saturation 0.3 gives 170), and a fully saturated color maps to value times 100 (0.6
        // gives 60).
        if (hsv[1] == 0 && hsv[2] == 0)
            intensity = 0;
        else if (hsv[1] < 1)
            intensity = (int)(200 - hsv[1]*100);
        else
            intensity = (int)(hsv[2]*100);

        Log.d("", "Set color: " + parseColor + " intesity: " + intensity + " HSV: " + hsv[0] + ", " + hsv[1] + ", " + hsv[2]);
        // The listener is not notified here; the dialog calls onColorChanged itself after setting
        // the color.
        refresh();
    }

    public void setIntesity(int progress) {
        intensity = progress;
        notifyListener();
    }
}
