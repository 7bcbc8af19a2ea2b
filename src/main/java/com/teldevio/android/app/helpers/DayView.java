/*
 * Draws a one-day strip split into 48 half-hour slots, each filled with the colour that the slot's
 * value selects from the colors array. drawChart merges runs of equal adjacent slots into single
 * boxes, so a day with two values draws two boxes. When drawHours is set, it writes the time of
 * day above each boundary where the value changes, skipping labels that would overlap the previous
 * one. onSizeChanged computes drawArea, which drawing relies on. The setters only replace fields,
 * so callers follow them with refresh to repaint.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import app.util2.StringUtils;

import com.wundasmart.app.R;

import java.text.DateFormat;
import java.util.Calendar;

public class DayView extends View {

    private Bitmap bitmap;
    private Context context;
    private Handler handler;
    private String[] values;
    private Rect textBounds;
    private Paint paint, labelPaint;
    private Paint borderPaint;
    private Paint textPaint;
    private int textHeight = 0;
    private int[] data; // color index per half-hour slot
    private int[] colors;
    private Rect drawArea;
    private boolean drawHours;
    private boolean roundBox;

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default of 48 zeros draws the whole day in colors[0].
        data = new int[48];

        // Four colours are loaded in init; every value in data must be a valid index into this
        // array or the one given to setColors.
        colors = new int[4];

        this.values = new String[] { "7.0", "12.0", "20.0", "24.5" };
        this.drawHours = true;
        this.roundBox = true;

        textBounds = new Rect();

        init(context);
    }

    private void init(Context context) {
        this.context = context;
        handler = new Handler();
        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        textPaint = new Paint();

        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(1);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xff222222);
        textPaint.setTextSize(getResources().getDisplayMetrics().density * 12);
        textPaint.setTypeface(StringUtils.resolveTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL)));

        labelPaint = new Paint();

        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(0);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(0xff222222);
        labelPaint.setTextSize(getResources().getDisplayMetrics().density * 10);
        labelPaint.setTypeface(StringUtils.resolveTypeface(Typeface.create("sans-serif-condensed-light", Typeface.NORMAL)));

        Rect lBounds = new Rect();

        labelPaint.getTextBounds("2", 0, 1, lBounds);

        textHeight = lBounds.height();

        colors[0] = getResources().getColor(R.color.bero_temp_o_af);
        colors[1] = getResources().getColor(R.color.bero_temp_o_lo);
        colors[2] = getResources().getColor(R.color.bero_temp_o_norm);
        colors[3] = getResources().getColor(R.color.bero_temp_o_hi);

        // The bounds of "24" in the larger font set the side and top margins of drawArea in
        // onSizeChanged.
        textPaint.getTextBounds("24", 0, 2, textBounds);

        borderPaint = new Paint();

        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setColor(Color.BLACK);
    }

    private void invalidateView() {
        invalidate();
    }

    private void drawChart(Canvas canvas) {

        paint.setStyle(Paint.Style.FILL);

        // Width of one half-hour slot in pixels; a 480 px area gives 10 px per slot.
        float stride = (float) drawArea.width() / 48;

        int hours = 0;
        int start = 0;

        // Running to 48 inclusive adds one extra step that draws the last run.
        while (hours <= 48) {

            // Testing hours == 48 first stops data[48] from being read. For example, slots 0 to 13
            // at 1 and 14 to 47 at 2 draw box 0 to 14 in colors[1], then box 14 to 48 in
            // colors[2].
            if (hours == 48 || data[start] != data[hours]) {

                paint.setColor(colors[data[start]]);

                if (roundBox) {
                    // Corner radius is 10 px in both directions.
                    canvas.drawRoundRect(
                            drawArea.left + start * stride,
                            drawArea.top,
                            drawArea.left + hours * stride,
                            drawArea.bottom, 10, 10, paint);
                } else {
                    canvas.drawRect(
                            drawArea.left + start * stride,
                            drawArea.top,
                            drawArea.left + hours * stride,
                            drawArea.bottom, paint);
                }

                start = hours;
            }

            hours++;
        }

        if (drawHours) {
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

            Calendar cal = Calendar.getInstance();

            // Only hour and minute are formatted, so the slot offset added below gives the label's
            // time of day.
            cal.set(Calendar.DAY_OF_YEAR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);

            float lastX = 0;

            // Stops at 46 because each step compares slot i with slot i + 1.
            for (int i = 0; i < 47; i++) {

                if (data[i] != data[i + 1]) {
                    float px = (i + 1) * stride;

                    // The label marks the start of slot i + 1: with i = 13, the offset is 14 × 30
                    // minutes = 7:00.
                    long time = cal.getTimeInMillis() + ((i + 1) * 30 * 60 * 1000);

                    String str = timeFormat.format(time);

                    // 12 px of padding keeps neighbouring labels from touching.
                    float strLen = labelPaint.measureText(str) + 12;

                    // lastX holds the right edge of the last drawn label, so a label that would
                    // begin before it is skipped.
                    if ((drawArea.left + px - strLen / 2) > lastX) {
                        // (ascent + descent) / 2 is negative for common fonts, so the text
                        // baseline sits above the top edge of the boxes.
                        canvas.drawText(str, drawArea.left + px - strLen / 2, drawArea.top + labelPaint.ascent() / 2 + labelPaint.descent() / 2, labelPaint);
                        lastX = drawArea.left + px + strLen / 2;
                    }
                }
            }
        }
    }

    public void refresh() {
        // Posts through the Handler made in init, so the repaint runs on the thread that built the
        // view and refresh can be called from other threads.
        handler.post(() -> {
            invalidateView();
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawChart(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0 && w > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Insets the area by half the width of "24" on each side so edge labels fit, leaves
            // 1.7 times its height above for labels, and keeps 20 px below.
            drawArea = new Rect(textBounds.width() / 2,
                    (int) (textBounds.height() * 1.7f),
                    getWidth() - (textBounds.width() / 2),
                    getHeight() - 20);
        }
    }

    /**
     * Stores the array as given; a repaint needs refresh.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    /**
     * Stores the array as given and reads it on every draw, so later changes to the caller's array
     * show on the next repaint; it needs at least 48 entries.
     */
    public void setData(int[] data) {
        this.data = data;
    }

    public void setDrawHours(boolean drawHours) {
        this.drawHours = drawHours;
    }

    public void setRoundBox(boolean roundBox) {
        this.roundBox = roundBox;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
