/*
 * Draws a series as vertical bars, either flat or shaded to look like cylinders, on the chart set
 * through setChart. The base ChartSeries holds the points, and the chart's bottom and left axes
 * turn each point's x and smoothed y into pixels. drawBars makes one pass over the points in
 * order. It skips bars outside the chart rectangle and, when asked, bars that would crowd the last
 * bar drawn. setLabelStyle must have been called before category labels are measured or drawn.
 */
package app.chart;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.text.DecimalFormat;

public class BarSeries extends ChartSeries {

    /**
     * Bar width in pixels; zero, a negative value or NaN makes drawBars share the chart width
     * among the points instead.
     */
    public float barWidth = 16.0F;
    /**
     * Pixels that must lie between the right edge of the last bar drawn and the left edge of the
     * next one when avoidOverlap is set.
     */
    public int minGap = 10;
    /**
     * Subtracted twice from each bar's share of the chart width, but only when the width is
     * derived rather than set by barWidth.
     */
    private float barGap = 1.0F;
    public boolean avoidOverlap = true;
    public boolean gradientBars = true;
    /**
     * NaN makes bars stand on the bottom of the chart rectangle; any other value is a y-axis value
     * that bars grow up or down from.
     */
    public double baseline = Double.NaN;
    /**
     * When not NaN, the flat style also fills the span between this axis value and each bar's top
     * with the translucent bounds paint.
     */
    public double highValue = Double.NaN;
    /**
     * Pixels to lift a bar's top when its height rounds to zero, so that a zero value still shows.
     */
    public int labelOffset = 5;
    private boolean showValueLabels = false;
    private DecimalFormat valueFormat;
    private Typeface typeface2;
    private float valueTextSize;
    private int valueTextColor;
    private Paint labelPaint2 = null;

    @Override
    public boolean isContinuous() {
        return false;
    }

    @Override
    public void draw(Canvas canvas, boolean isShadow) {
        this.drawBars(canvas, isShadow);
    }

    private void drawBars(Canvas canvas, boolean isShadow) {
        // How many points apart the drawn category labels are; it stays 1 unless the widest label
        // would crowd the axis width.
        float realYLabelStep = 1.0F;
        float maxSize = 0.0F;
        try {
            if (this.getPointCount() > 0) {
                for(int i1 = 0; i1 < this.getPointCount(); ++i1) {
                    // The leading space gives each label a little padding; a null label paint
                    // throws here and lands in the catch below.
                    maxSize = Math.max(maxSize, this.labelPaint2.measureText(" " + this.getPoint(i1).label));
                }
                if (maxSize > 0.0F) {
                    // Works out to ceil(pointCount * maxSize / width): for example, 10 points, 60
                    // px labels and a 300 px axis give ceil(600 / 300) = 2, so every second label
                    // is drawn.
                    realYLabelStep = (float)Math.ceil(1.0F / (this.chart2.leftAxes.get(yAxisIndex).margins.width() / ((float)this.getPointCount() * maxSize)));
                }
            }
        } catch (Exception e) {
            realYLabelStep = maxSize;
        }
        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(0.0F);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setMaskFilter(new BlurMaskFilter(3.0F, BlurMaskFilter.Blur.NORMAL));
        Paint shadowText = new Paint();
        shadowText.setColor(this.valueTextColor);
        shadowText.setStrokeWidth(0.0F);
        shadowText.setAntiAlias(true);
        shadowText.setStyle(Paint.Style.FILL);
        shadowText.setTextSize(this.valueTextSize);
        shadowText.setTypeface(this.typeface2);
        Paint barPaint = new Paint();
        barPaint.setColor(this.color);
        barPaint.setStrokeWidth(0.0F);
        barPaint.setAntiAlias(true);
        barPaint.setStrokeJoin(Paint.Join.ROUND);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        Paint boundsPaint = new Paint();
        // Keeps the series RGB but takes the alpha byte from the constant, which gives the
        // see-through look of the high-value span.
        boundsPaint.setColor((this.color & 0xFFFFFF) | 268435456);
        boundsPaint.setStrokeWidth(0.0F);
        boundsPaint.setAntiAlias(true);
        boundsPaint.setStrokeJoin(Paint.Join.ROUND);
        boundsPaint.setStrokeCap(Paint.Cap.ROUND);
        boundsPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        Paint shadowBarPaint = new Paint();
        shadowBarPaint.setColor(this.color);
        int prevX = -1;
        float xWidth = this.barWidth;
        if (!(xWidth > 0.0F)) {
            // For example, a 400 px chart, 10 points and barGap 1 give 400 / 10 - 2 = 38 px bars.
            xWidth = (float)this.chart2.getChartRect().width() / (float)this.getPointCount() - this.barGap * 2.0F;
        }
        // Starts at -1, so with minGap 10 the first bar is drawn only if its left edge is past 9
        // px.
        float lastXPosition = prevX;
        for(int i = 0; i < this.getPointCount(); ++i) {
            float xPosition = this.chart2.bottomAxes.get(xAxisIndex).valueToPixel(this.getPoint(i).x);
            float yPosition = this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.getSmoothedValue(i));
            // Allows one bar width past each side, so bars cut off at the edge are still drawn;
            // bars further out are skipped and do not move lastXPosition.
            if (xPosition >= (float)this.chart2.getChartRect().left - xWidth && xPosition <= (float)this.chart2.getChartRect().right + xWidth) {
                RectF rect;
                if (Double.isNaN(this.baseline)) {
                    // Compares whole pixels: a bar whose top truncates to the bottom edge is
                    // raised by labelOffset.
                    if ((int)yPosition == this.chart2.getChartRect().bottom) {
                        yPosition -= (float)this.labelOffset;
                    }
                    rect = new RectF(xPosition - xWidth / 2.0F, yPosition, xPosition + xWidth / 2.0F, this.chart2.getChartRect().bottom);
                } else {
                    if ((int)yPosition == (int)this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.baseline)) {
                        yPosition -= (float)this.labelOffset;
                    }
                    rect = new RectF(xPosition - xWidth / 2.0F, yPosition, xPosition + xWidth / 2.0F, this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.baseline));
                }
                // With minGap 10 and the last bar ending at 120, a bar starting at 125 is dropped,
                // while one starting at 131 is drawn.
                if (!this.avoidOverlap || lastXPosition + (float)this.minGap < rect.left) {
                    if (!isShadow) {
                        if (this.gradientBars) {
                            int segmentColor = this.color;
                            if (this.getPoint(i).hasColor) {
                                segmentColor = this.getPoint(i).color;
                            }
                            barPaint.setShader(null);
                            barPaint.setColor(segmentColor);
                            // Ellipse on the bottom edge, a third of the bar width tall, that
                            // gives the cylinder its rounded base.
                            RectF stem = new RectF(rect.left, rect.bottom - xWidth / 6.0F, rect.right, rect.bottom + xWidth / 6.0F);
                            canvas.drawOval(stem, barPaint);
                            float[] brokeColor = new float[] {0.0F, 0.0F, 0.0F};
                            Color.colorToHSV(segmentColor, brokeColor);
                            // Dark edge colour: the HSV value is cut to a fifth of the point
                            // colour.
                            brokeColor[2] *= 0.2F;
                            int darkColor = Color.HSVToColor(brokeColor);
                            brokeColor = new float[]{0.0F, 0.0F, 0.0F};
                            Color.colorToHSV(segmentColor, brokeColor);
                            // Bright centre colour: saturation cut by a fifth, hue and value kept.
                            brokeColor[1] *= 0.8F;
                            int brightColor = Color.HSVToColor(brokeColor);
                            // The gradient runs from the left edge to the centre and MIRROR
                            // repeats it in reverse, so the bar is dark at both sides and bright
                            // in the middle.
                            barPaint.setShader(new LinearGradient(rect.left, rect.top, rect.centerX(), rect.top, darkColor, brightColor, Shader.TileMode.MIRROR));
                            canvas.drawRect(rect, barPaint);
                            barPaint.setShader(null);
                            barPaint.setColor(brightColor);
                            // Top cap in the bright colour, drawn last so it covers the upper end
                            // of the gradient body.
                            stem = new RectF(rect.left, rect.top - xWidth / 6.0F, rect.right, rect.top + xWidth / 6.0F);
                            canvas.drawOval(stem, barPaint);
                        } else {
                            // Uses the series colour, since barPaint is only changed in the
                            // gradient branch.
                            canvas.drawRect(rect, barPaint);
                            if (!Double.isNaN(this.highValue)) {
                                // Reuses rect for the bounds span; left and right match the bar,
                                // so lastXPosition below is unchanged.
                                rect = new RectF(xPosition - xWidth / 2.0F, this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.highValue), xPosition + xWidth / 2.0F, yPosition);
                                canvas.drawRect(rect, boundsPaint);
                            }
                            if (this.labelPaint2 != null) {
                                String label = this.getPoint(i).label;
                                float labelOffset = rect.centerX() - this.labelPaint2.measureText(label) / 2.0F;
                                // Draws only the labels whose index is a multiple of the step,
                                // baseline set just under the bottom margin of the y axis.
                                if (i % (int)realYLabelStep == 0) {
                                    canvas.drawText(label, labelOffset, this.chart2.leftAxes.get(yAxisIndex).margins.bottom + this.labelPaint2.getTextSize(), this.labelPaint2);
                                }
                            }
                        }
                    } else {
                        // The shadow pass draws a plain rectangle in the series colour, with no
                        // gradient, caps or labels.
                        canvas.drawRect(rect, shadowBarPaint);
                    }
                    if (this.showValueLabels) {
                        String speedValue = this.valueFormat.format(this.getSmoothedValue(i));
                        // Value text is centred on the bar and set 10 px above its top.
                        canvas.drawText(speedValue, rect.centerX() - shadowText.measureText(speedValue) / 2.0F, rect.top - 10.0F, shadowText);
                    }
                    // Updated only for drawn bars, so a dropped bar does not push the next ones
                    // further right.
                    lastXPosition = rect.right;
                }
            }
        }

    }

    public Paint getLabelPaint() {
        return labelPaint2;
    }

    public void setLabelStyle(float size, int color, Typeface tf2) {
        // A new Paint is built each call, so the label style can change between draws.
        labelPaint2 = new Paint();
        labelPaint2.setAntiAlias(true);
        labelPaint2.setTypeface(tf2);
        labelPaint2.setColor(color);
        labelPaint2.setTextSize(size);
        // Also writes the inherited integer labelSize, truncating the float size.
        labelSize = (int)size;
    }

    public void setBarGap(float gap) {
        barGap = gap;
    }
}
