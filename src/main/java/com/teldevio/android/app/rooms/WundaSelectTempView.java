/*
 * Draws a round temperature dial and lets the user drag a value around a 300-degree arc whose gap
 * sits at the bottom. onSizeChanged builds arcRect, which drawing and touch handling both need.
 * Touch angles come from angleOf, are snapped in the gap and become a value through angleToValue;
 * valueToAngle maps the value back to a Canvas angle for the arc and indicator. The ring and label
 * take one of four colors, chosen by comparing the value with three thresholds. Mode 0 only shows
 * the value, while other modes draw the arc and indicator, accept drags and report the rounded
 * value when the finger lifts.
 */
package com.teldevio.android.app.rooms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.wundasmart.app.R;

import java.text.DecimalFormat;

public class WundaSelectTempView extends View {


    private Paint strokePaint, fillPaint, textPaint, labelPaint;
    private RectF arcRect;
    private Drawable indicatorDrawable;

    private OnTempChangeListener listener = null;

    /**
     * Formats the label with one decimal, matching the rounding in getValue.
     */
    private DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");


    private DecimalFormat wholeFormat = new DecimalFormat("0");

    private int backgroundColor = Color.WHITE;
    private int strokeColor = Color.BLACK;
    /**
     * Four colors, used from below the first threshold up to at or above the third; setColors must
     * pass at least four because indices 0 to 3 are read.
     */
    private int[] colors = new int[4];
    private float sweepAngle = 300;
    private float padding = 0;

    /**
     * A value below minValue, such as the 0 stored by an OFF touch, is shown as OFF.
     */
    private double minValue = 10, maxValue = 40, value = 25;
    /**
     * When false, the middle of the bottom gap snaps to the minimum instead of OFF.
     */
    private boolean offActive = true;

    private String disabledText = "";
    /**
     * 0 shows the value only and ignores touches; any other value enables the arc, indicator and
     * dragging.
     */
    private int mode = 0;

    public WundaSelectTempView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs, 0);
    }

    private void drawLabel(Canvas canvas, String labelText) {
        textPaint.setColor(getValueColor());
        textPaint.setTextSize(arcRect.height() / 3.0f * 1);
        // The text is a third of the ring height; subtracting half of ascent and descent centres
        // the glyphs vertically on the ring centre.
        float baseline = arcRect.centerY() - textPaint.ascent() / 2 - textPaint.descent() / 2;
        canvas.drawText(labelText, arcRect.centerX() - textPaint.measureText(labelText) / 2, baseline, textPaint);

    }

    /**
     * True when the touch is farther from the centre than a quarter of the ring's smaller side, so
     * touches near the middle are ignored. Example: a 240 px ring ignores touches within 60 px of
     * its centre.
     */
    private boolean isOutsideDial(float x, float y) {
        return Math.sqrt(Math.pow(arcRect.centerX() - x, 2) + Math.pow(arcRect.centerY() - y, 2))
                > Math.min(arcRect.width(), arcRect.height()) / 4;
    }

    // Angle of the point measured clockwise from the start of the dial's arc.
    private double angleOf(PointF p) {
        final PointF c = new PointF(arcRect.centerX(), arcRect.centerY());
        final PointF a = new PointF(arcRect.right, arcRect.centerY());

        // Example with the 300-degree sweep: a touch straight left gives 60, straight up 150,
        // straight right 240 and straight down 330, so 0 to 300 runs clockwise from lower left to
        // lower right and 300 to 360 is the gap.
        double theta = Math.atan2(a.y - c.y, a.x - c.x) - Math.atan2(p.y - c.y, p.x - c.x);
        theta = Math.toDegrees(theta) + 90;

        theta += (360 - sweepAngle) / 2;

        if (theta < 0) {
            theta = -theta;
        } else {
            theta = 360 - theta;
        }
        return theta;
    }

    private double valueToAngle(double value) {
        if (value < minValue) value = minValue;
        if (value > maxValue) value = maxValue;
        // Clamps to the range, then maps to Canvas degrees, where 0 is three o'clock and angles
        // grow clockwise. With 10 to 40, the value 10 gives -240 (lower left), 25 gives -90 (top)
        // and 40 gives 60 (lower right).
        double valueAngle = sweepAngle * ((value - minValue) / (maxValue - minValue));

        return (valueAngle - sweepAngle / 2 - 90);
    }

    /**
     * Converts a Canvas angle and radius to a point around the ring centre; y grows downward, as
     * valueToAngle expects.
     */
    private PointF polarToPoint(double angle, float radius) {
        PointF point = new PointF();
        double angr = Math.toRadians(angle);
        point.x = (float) (arcRect.centerX() + Math.cos(angr) * radius);
        point.y = (float) (arcRect.centerY() + Math.sin(angr) * radius);
        return point;

    }


    private double angleToValue(double angle) {

        // Linear, without clamping. With 10 to 40, angle 150 gives 25 and angle 300 gives 40.
        double value = (angle / sweepAngle) * (maxValue - minValue) + minValue;


        return value;
    }

    private void initPaints(Context context, AttributeSet attrs, int defStyle) {
        float density = getResources().getDisplayMetrics().density;
        colors[0] = getResources().getColor(R.color.bero_temp_o_af);
        colors[1] = getResources().getColor(R.color.bero_temp_o_lo);
        colors[2] = getResources().getColor(R.color.bero_temp_o_norm);
        colors[3] = getResources().getColor(R.color.bero_temp_o_hi);


        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(0xFFAAAAAA);
        labelPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));


        strokePaint = new Paint();

        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density * 2);

        fillPaint = new Paint();
        fillPaint.setColor(backgroundColor);
        fillPaint.setStyle(Paint.Style.FILL);

        indicatorDrawable = getResources().getDrawable(R.drawable.indicator);
        int halfHeight = indicatorDrawable.getIntrinsicHeight() / 2,
                halfWidth = indicatorDrawable.getIntrinsicWidth() / 2;
        // Bounds are centred on the origin, so translating the canvas to a point centres the
        // indicator on it.
        indicatorDrawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);

    }

    private int getValueColor() {

        // Compares rounded tenths so the color follows the one-decimal label. Example with 19, 22,
        // 23: 18.9 gives colors[0], 21.5 gives colors[1], 21.96 counts as 22.0 and gives
        // colors[2], and 23.0 gives colors[3].
        long valueScale = Math.round(value * 10);
        if (valueScale < Math.round(rangeValues[0] * 10)) return colors[0];
        if (valueScale < Math.round(rangeValues[1] * 10)) return colors[1];
        if (valueScale < Math.round(rangeValues[2] * 10)) return colors[2];
        return colors[3];

    }

    private void handleTouch(MotionEvent event) {
        if (!isOutsideDial(event.getX(), event.getY())) return;

        setPressed(true);
        getParent().requestDisallowInterceptTouchEvent(true);


        double touchAngle = angleOf(new PointF(event.getX(), event.getY()));
        // A quarter of the gap, 15 for a 300 sweep. The gap 300 to 360 then splits into 300 to
        // 315, which goes to the maximum; 315 to 345, which is OFF; and the rest, which goes to
        // the minimum.
        double offAngle = (360 - sweepAngle) / 4;

        // Touches in the gap below the dial snap to its ends; the middle of the gap means OFF when allowed.
        if (touchAngle > sweepAngle && touchAngle < sweepAngle + offAngle) {
            touchAngle = sweepAngle;
        } else {
            if (offActive && touchAngle >= sweepAngle + offAngle && touchAngle <= sweepAngle + 3 * offAngle) {
                touchAngle = -1;
            } else {
                if (touchAngle > sweepAngle + 3) {
                    touchAngle = 0;
                }
            }

        }
        // OFF stores 0, which onDraw shows as OFF whenever the range starts above 0.
        if (touchAngle == -1) {
            value = 0;
        } else {
            value = angleToValue(touchAngle);

        }


        invalidate();

    }

    public int getMode() {
        return mode;
    }

    public double getValue() {
        // Rounds to one decimal, e.g. 21.46 becomes 21.5.
        return Math.round(value * 10) / 10.0d;
    }

    /**
     * Neither redraws nor clamps the current value.
     */
    public void setRange(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The ring is filled first so the label and strokes sit on top.
        canvas.drawOval(arcRect, fillPaint);

        if (!isEnabled()) {
            // A disabled dial shows disabledText with a gray ring, and neither the arc nor the
            // indicator is drawn.
            strokePaint.setColor(0xFFAAAAAA);
            drawLabel(canvas, disabledText);
            canvas.drawOval(arcRect, strokePaint);

        } else {
            if (value < minValue) {
                drawLabel(canvas, "OFF");
            } else {
                drawLabel(canvas, oneDecimalFormat.format(value) + "°");
            }

            if (mode == 0) {

                strokePaint.setColor(getValueColor());
                canvas.drawOval(arcRect, strokePaint);

            } else {

                strokePaint.setColor(colors[0]);
                // Draws a dashed full ring in the first color, then a solid arc over the whole
                // sweep, then an arc from the minimum to the value in the value color.
                strokePaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 0));
                canvas.drawOval(arcRect, strokePaint);
                strokePaint.setPathEffect(null);

                canvas.drawArc(arcRect, (float) valueToAngle(minValue), sweepAngle, false, strokePaint);
                strokePaint.setColor(getValueColor());
                canvas.drawArc(arcRect, (float) (valueToAngle(minValue)), (float) (valueToAngle(value) - valueToAngle(minValue)), false, strokePaint);
                // OFF places the indicator at 90, the bottom of the gap.
                double drawAngle = value < minValue ? 90 : valueToAngle(value);
                PointF indicatorPos = polarToPoint(drawAngle, arcRect.width() / 2);


                canvas.translate(indicatorPos.x, indicatorPos.y);
                indicatorDrawable.draw(canvas);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Picks a square. Exact sizes are kept, AT_MOST takes the larger of 150 and the limit,
        // UNSPECIFIED takes 150, and then the smaller side wins. Example: exactly 400 wide and at
        // most 300 high gives 300 by 300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = 0;
        int chosenHeight = 0;

        if (widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
        } else {
            if (widthMode == MeasureSpec.AT_MOST) {
                chosenWidth = Math.max(150, widthSize);
            } else {
                chosenWidth = 150;
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            chosenHeight = heightSize;
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                chosenHeight = Math.max(150, heightSize);
            } else {
                chosenHeight = 150;
            }
        }

        int chosenDimension = Math.min(chosenWidth, chosenHeight);
        setMeasuredDimension(chosenDimension, chosenDimension);


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        int minDimension = Math.min(getWidth(), getHeight());

        // Padding is 10% of the smaller side; a 300 px view gets a ring spanning 30 to 270.
        padding = (int) (minDimension * 0.1);
        arcRect = new RectF(padding, padding, minDimension - padding, minDimension - padding);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled views and mode 0 fall back to default handling, so no drag changes the value.
        if (!isEnabled() || mode == 0) return super.onTouchEvent(event);

        getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                handleTouch(event);
                break;

            // The listener hears only the final rounded value, once at the end of each gesture.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                if (listener != null) {
                    listener.onValueChanged(getValue());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                handleTouch(event);
                break;

            default:

        }

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;

    }

    /**
     * Ascending thresholds for getValueColor.
     */
    private float[] rangeValues = new float[]{19, 22, 23};

    public void setColors(int[] c) {
        this.colors = c;
    }

    public void setDisabledText(String disabledText) {
        this.disabledText = disabledText;
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setOffActive(boolean active) {
        this.offActive = active;
    }

    public void setOnValueChangeListener(OnTempChangeListener listener) {
        this.listener = listener;
    }

    public void setRangeValues(float[] rangeValues) {
        // Exactly three thresholds are required.
        if (rangeValues.length != 3) throw new IllegalArgumentException("Trzeba podać 3 warości");
        this.rangeValues = rangeValues;
    }

    public void setValue(double value) {
        this.value = value;
        invalidate();
    }

    public interface OnTempChangeListener {
        void onValueChanged(double newValue);
    }
}
