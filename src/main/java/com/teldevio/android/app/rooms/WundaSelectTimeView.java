/*
 * Draws a round selector that maps a drag around a 300-degree arc to one entry of a label list,
 * keeping the chosen position in index. The labels start as fifteen entries from SCHEDULE to
 * MANUAL, which pair by position with the fifteen durations in QuickSwitchDialog.switchTimes;
 * setValues can replace them. Touches go through angleOf, are snapped in the bottom gap and become
 * an index through angleToIndex, while indexToAngle places the arc end and the indicator.
 * onSizeChanged builds arcRect, which drawing and touch handling need. The listener hears the
 * index on press, on every move and on release.
 */
package com.teldevio.android.app.rooms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.wundasmart.app.R;

public class WundaSelectTimeView extends View {


    private Drawable indicatorDrawable, scheduleIcon, manualIcon;

    private OnTimeChangeListener listener = null;


    private int backgroundColor = Color.WHITE;
    private int strokeColor = Color.GRAY;
    private float sweepAngle = 300;
    private float padding = 0;

    private String disabledText = "";

    /**
     * Position in labels; onDraw reads labels[index], so it must stay within the list.
     */
    private int index = 0;

    /**
     * The SCHEDULE and MANUAL entries are drawn as icons; every other entry is drawn as text.
     */
    private String[] labels = {};


    private Paint strokePaint, fillPaint;

    private Paint textPaint;
    private RectF arcRect;
    public WundaSelectTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs, 0);
    }

    private void drawIcon(Canvas canvas, Drawable icon) {


        // Save and restore keep the translate to the view centre from shifting later drawing; the
        // icon bounds are centred on the origin.
        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 2);
        icon.draw(canvas);
        canvas.restore();

    }

    private void drawLabel(Canvas canvas, String labelText) {
        // The text is a fifth of the ring height and is centred the same way as the temperature
        // label.
        textPaint.setTextSize(arcRect.height() / 5.0f * 1);
        float baseline = arcRect.centerY() - textPaint.ascent() / 2 - textPaint.descent() / 2;
        canvas.drawText(labelText, arcRect.centerX() - textPaint.measureText(labelText) / 2, baseline, textPaint);

    }

    /**
     * True beyond a quarter of the ring's smaller side from the centre, so touches near the middle
     * are ignored.
     */
    private boolean isOutsideDial(float x, float y) {
        return Math.sqrt(Math.pow(arcRect.centerX() - x, 2) + Math.pow(arcRect.centerY() - y, 2))
                > Math.min(arcRect.width(), arcRect.height()) / 4;
    }

    // Angle of the point measured clockwise from the start of the dial's arc.
    private double angleOf(PointF p) {
        final PointF c = new PointF(arcRect.centerX(), arcRect.centerY());
        final PointF a = new PointF(arcRect.right, arcRect.centerY());

        // As in the temperature dial: straight left gives 60, straight up 150, straight right 240,
        // and straight down 330 in the gap.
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

    private double indexToAngle(int index) {
        if (index < 0) index = 0;
        if (index > labels.length) index = labels.length;
        // With fifteen labels each step is 300/14 degrees: index 0 gives -240, index 7 gives -90
        // (top) and index 14 gives 60.
        float valueAngle = sweepAngle * ((float) index / (labels.length - 1));
        return (valueAngle - sweepAngle / 2) - 90;
    }

    private PointF polarToPoint(double angle, float radius) {
        PointF point = new PointF();
        double angr = Math.toRadians(angle);
        point.x = (float) (arcRect.centerX() + Math.cos(angr) * radius);
        point.y = (float) (arcRect.centerY() + Math.sin(angr) * radius);
        return point;

    }


    private int angleToIndex(double angle) {

        // Splits the sweep into one equal slice per label and truncates. Example: angle 150 gives
        // 7.5, so 7, and angle 300 gives 15, clamped to 14.
        int index = (int) ((angle / sweepAngle) * labels.length);
        if (index < 0) index = 0;
        if (index > labels.length - 1) index = labels.length - 1;
        return index;
    }

    private void initPaints(Context context, AttributeSet attrs, int defStyle) {
        float density = getResources().getDisplayMetrics().density;

        labels = new String[]{"SCHEDULE", "+30 mins", "+1 hrs", "+2 hrs", "+3 hrs", "+4 hrs", "+5 hrs", "+6 hrs", "+7 hrs", "+8 hrs", "+9 hrs", "+10 hrs", "+11 hrs", "+12 hrs", "MANUAL"};


        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(strokeColor);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));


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
        indicatorDrawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);

        // The icons are twice the indicator's size.
        halfHeight = indicatorDrawable.getIntrinsicHeight();
        halfWidth = indicatorDrawable.getIntrinsicWidth();
        scheduleIcon = getResources().getDrawable(R.drawable.ic_sheduling);
        // Tinted with the stroke color so the icons match the ring.
        scheduleIcon.setColorFilter(strokeColor, PorterDuff.Mode.SRC_ATOP);
        scheduleIcon.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);

        manualIcon = getResources().getDrawable(R.drawable.ic_manual);
        manualIcon.setColorFilter(strokeColor, PorterDuff.Mode.SRC_ATOP);
        manualIcon.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);

    }

    private void handleTouch(MotionEvent event) {
        if (!isOutsideDial(event.getX(), event.getY())) return;

        setPressed(true);
        getParent().requestDisallowInterceptTouchEvent(true);


        double touchAngle = angleOf(new PointF(event.getX(), event.getY()));
        // With a 300 sweep, a gap angle from 300 to 315 goes to the last entry, and everything
        // from 315 to 360 goes to the first entry.
        double offAngle = (360 - sweepAngle) / 4;

        // Touches in the gap below the dial snap to its ends; the middle of the gap selects the first entry.
        if (touchAngle > sweepAngle && touchAngle < sweepAngle + offAngle) {
            touchAngle = sweepAngle;
        } else {
            if (touchAngle >= sweepAngle + offAngle && touchAngle <= sweepAngle + 3 * offAngle) {
                touchAngle = -1;
            } else {
                if (touchAngle > sweepAngle + 3) {
                    touchAngle = 0;
                }
            }

        }
        if (touchAngle == -1) {
            index = 0;
        } else {
            index = angleToIndex(touchAngle);

        }


        invalidate();

    }

    /**
     * Returns the raw index, not a label or duration.
     */
    public int getValue() {
        return index;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawOval(arcRect, fillPaint);

        if (!isEnabled()) {
            strokePaint.setColor(0xFFAAAAAA);
            drawLabel(canvas, disabledText);
            canvas.drawOval(arcRect, strokePaint);

        } else {
            // SCHEDULE and MANUAL show an icon in the centre; any other entry shows its text.
            if (labels[getValue()].equals("SCHEDULE")) {
                drawIcon(canvas, scheduleIcon);
            } else {
                if (labels[getValue()].equals("MANUAL")) {
                    drawIcon(canvas, manualIcon);
                } else {
                    drawLabel(canvas, labels[getValue()]);
                }
            }

            strokePaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 0));
            canvas.drawOval(arcRect, strokePaint);
            strokePaint.setPathEffect(null);

            // A full-sweep arc, then an arc from the first entry to the current one, both in the
            // stroke color.
            canvas.drawArc(arcRect, (float) indexToAngle(0), sweepAngle, false, strokePaint);
            canvas.drawArc(arcRect, (float) (indexToAngle(0)), (float) (indexToAngle(index) - indexToAngle(0)), false, strokePaint);
            double drawAngle = index < 0 ? 90 : indexToAngle(index);
            PointF indicatorPos = polarToPoint(drawAngle, arcRect.width() / 2);


            canvas.translate(indicatorPos.x, indicatorPos.y);
            indicatorDrawable.draw(canvas);
        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Hands the superclass a square of the smaller spec size as EXACTLY, whatever the incoming
        // modes.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int chosenDimension = Math.min(width, height);

        super.onMeasure(MeasureSpec.makeMeasureSpec(chosenDimension, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(chosenDimension, MeasureSpec.EXACTLY));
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
        // Disabled views fall back to default handling and do not change the index.
        if (!isEnabled()) return super.onTouchEvent(event);

        getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {

            // A press falls through to the move case, so both update the index and notify the
            // listener.
            case MotionEvent.ACTION_DOWN:

            case MotionEvent.ACTION_MOVE:
                handleTouch(event);
                if (listener != null) {
                    listener.onValueChanged(getValue());
                }
                break;

            // Release notifies again with the last index, so the listener also hears the final
            // choice after the moves.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onValueChanged(getValue());
                }
                break;

            default:

        }

        return true;


    }

    public void setOnValueChangeListener(OnTimeChangeListener listener) {
        this.listener = listener;
    }

    public void setValue(int index) {
        this.index = index;
        invalidate();
    }

    /**
     * Replaces the label list but leaves index as it is.
     */
    public void setValues(String[] v) {
        labels = v;
        invalidate();
    }

    public interface OnTimeChangeListener {
        void onValueChanged(int newValue);
    }
}
