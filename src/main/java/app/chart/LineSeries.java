/*
 * Draws a series as a polyline joining neighbouring points. It can add a filled area under the
 * line, an offset blurred glow and an outer blur, and the draw order puts the sharp line on top.
 * Each helper walks the points in pairs and turns x and smoothed y into pixels through the chart's
 * axes. Segments are skipped when they lie entirely outside the chart rectangle horizontally, or
 * when maxStep is set and the x gap between the two points is larger than it.
 */
package app.chart;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

public class LineSeries extends ChartSeries {

    public float lineWidth = 2.0F;
    public boolean glow = false;
    public int glowColor = Color.BLACK;
    public int glowRadius = 2;
    public int glowOffset = 2;
    public boolean outerGlow = false;
    /**
     * Zero or less joins every pair of points; otherwise pairs further apart in x are left
     * unjoined, so with maxStep 60 and x = 0, 60, 200 only the first segment is drawn.
     */
    public double maxStep = 0.0;
    /**
     * Switches drawFill on; it is separate from the inherited fillArea flag, which draw does not
     * read.
     */
    public boolean fillArea2 = false;
    public boolean gradientFill = true;
    /**
     * ANDed with the point colour when gradientFill is off, so it can only clear ARGB bits, never
     * set them.
     */
    public int fillMask = 553648127;
    /**
     * Axis value the fill runs down or up to; drawFill clamps it to the axis range.
     */
    public double fillLevel = 0.0;
    /**
     * Markers on the points; this series draws the line only, so it has no effect here.
     */
    public boolean showPoints = false;

    private void drawFill(Canvas canvas) {
        // Antialiasing is off, so the quads built for each pair meet without faint seams between
        // them.
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(false);
        fillPaint.setStyle(Paint.Style.FILL);
        for(int i = 1; i < this.getPointCount(); ++i) {
            Path path = new Path();
            float x1 = this.chart2.bottomAxes.get(xAxisIndex).valueToPixel(this.getPoint(i + -1).x);
            float x2 = this.chart2.bottomAxes.get(xAxisIndex).valueToPixel(this.getPoint(i + 0).x);
            float baseY = this.chart2.leftAxes.get(yAxisIndex).valueToPixel(fillLevel);
            // Clamping keeps the fill edge inside the axis range: a fill level above the axis
            // maximum fills only up to the maximum.
            if (fillLevel > this.chart2.leftAxes.get(yAxisIndex).getMax()) {
                baseY = this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.chart2.leftAxes.get(yAxisIndex).getMax());
            } else if (fillLevel < this.chart2.leftAxes.get(yAxisIndex).getMin()) {
                baseY = this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.chart2.leftAxes.get(yAxisIndex).getMin());
            }
            // Each quad runs along one line segment and back along the fill level, so the fill
            // follows the line exactly.
            path.moveTo(x1, this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.getSmoothedValue(i + -1)));
            path.lineTo(x2, this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.getSmoothedValue(i + 0)));
            path.lineTo(x2, baseY);
            path.lineTo(x1, baseY);
            path.close();
            int fillColor = this.color;
            // The later point of each pair sets the segment's colour, the same rule the line
            // helpers use.
            if (this.getPoint(i).hasColor) {
                fillColor = this.getPoint(i).color;
            }
            if (this.gradientFill) {
                fillPaint.setColor(fillColor);
                // Vertical gradient over the whole chart height; ANDing the alpha byte takes an
                // opaque colour from alpha 0xC0 at the top to 0x50 at the bottom.
                fillPaint.setShader(new LinearGradient(0.0F, (float)this.chart2.getChartRect().top, 0.0F, (float)this.chart2.getChartRect().bottom, fillColor & 0xC0FFFFFF, fillColor & 0x50FFFFFF, Shader.TileMode.CLAMP));
            } else {
                fillPaint.setColor(fillColor & this.fillMask);
            }
            canvas.drawPath(path, fillPaint);
        }

    }

    /**
     * Same pairing and skip tests as drawSegments; with compressVertical set, points that share an
     * integer pixel column are merged into one vertical line.
     */
    private void drawCompressedLine(Canvas canvas, Paint linePaint, float offsetX, float offsetY, boolean withSegmentColor, boolean compressVertical) {
        float x1 = this.chart2.bottomAxes.get(xAxisIndex).valueToPixel(this.getPoint(0).x);
        float y1 = this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.getSmoothedValue(0));
        float maxY = y1;
        float minY = maxY;
        boolean nearXs = false;
        for(int i = 1; i < this.getPointCount(); ++i) {
            float x2 = this.chart2.bottomAxes.get(xAxisIndex).valueToPixel(this.getPoint(i).x);
            float y2 = this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.getSmoothedValue(i));
            if (x1 <= (float)this.chart2.getChartRect().right && x2 >= (float)this.chart2.getChartRect().left && (this.maxStep <= 0.0 || Math.abs(this.getPoint(i + -1).x - this.getPoint(i + 0).x) <= this.maxStep)) {
                if (withSegmentColor) {
                    if (this.getPoint(i).hasColor) {
                        linePaint.setColor(this.getPoint(i).color);
                    } else {
                        linePaint.setColor(this.color);
                    }
                }
                if (compressVertical) {
                    // While x stays in the same pixel column, only the y range is widened; the
                    // merged span is drawn once x moves to a new column.
                    if ((int)x1 == (int)x2) {
                        if (y2 < minY) {
                            minY = y2;
                        }
                        if (y2 > maxY) {
                            maxY = y2;
                        }
                        nearXs = true;
                    } else {
                        if (nearXs) {
                            canvas.drawLine(offsetX + x1, offsetY + minY, offsetX + x1, offsetY + maxY, linePaint);
                            nearXs = false;
                        }
                        canvas.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2, linePaint);
                        maxY = y2;
                        minY = y2;
                    }
                } else {
                    canvas.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2, linePaint);
                }
            }
            // Advanced even for skipped segments, so the next segment always starts at the
            // previous point.
            y1 = y2;
            x1 = x2;
        }
    }

    private void drawSegments(Canvas canvas, Paint linePaint, float offsetX, float offsetY, boolean withSegmentColor) {
        float x1 = this.chart2.bottomAxes.get(xAxisIndex).valueToPixel(this.getPoint(0).x);
        float y1 = this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.getSmoothedValue(0));
        for (int i = 1; i < this.getPointCount(); ++i) {
            float x2 = this.chart2.bottomAxes.get(xAxisIndex).valueToPixel(this.getPoint(i).x);
            float y2 = this.chart2.leftAxes.get(yAxisIndex).valueToPixel(this.getSmoothedValue(i));
            // Draws only when the segment overlaps the chart horizontally and, if maxStep is
            // positive, its x gap is within maxStep.
            if (x1 <= (float)this.chart2.getChartRect().right && x2 >= (float)this.chart2.getChartRect().left && (this.maxStep <= 0.0 || Math.abs(this.getPoint(i + -1).x - this.getPoint(i + 0).x) <= this.maxStep)) {
                // When this is false the caller's paint colour is kept, which lets the glow keep
                // glowColor.
                if (withSegmentColor) {
                    if (this.getPoint(i).hasColor) {
                        linePaint.setColor(this.getPoint(i).color);
                    } else {
                        linePaint.setColor(this.color);
                    }
                }
                // The offsets shift the whole line; the glow pass uses them to draw a displaced
                // blurred copy.
                canvas.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2, linePaint);
            }
            x1 = x2;
            y1 = y2;
        }
    }

    @Override
    public void draw(Canvas canvas, boolean isShadow) {
        // Draw order matters: fill first, then glow and outer blur, then the sharp line last so
        // that it lies on top; the shadow pass skips every extra.
        if (!isShadow && this.fillArea2) {
            this.drawFill(canvas);
        }
        if (!isShadow && this.glow) {
            Paint glowPaint = new Paint();
            glowPaint.setAntiAlias(true);
            glowPaint.setStrokeWidth(this.lineWidth);
            glowPaint.setStyle(Paint.Style.STROKE);
            glowPaint.setColor(this.glowColor);
            glowPaint.setMaskFilter(new BlurMaskFilter((float) this.glowRadius, BlurMaskFilter.Blur.NORMAL));
            // The glow is drawn offset down and right by glowOffset with a normal blur, giving a
            // drop-shadow look.
            this.drawSegments(canvas, glowPaint, this.glowOffset, this.glowOffset, false);
        }
        if (!isShadow && this.outerGlow) {
            Paint blurPaint = new Paint();
            blurPaint.setAntiAlias(true);
            blurPaint.setStrokeWidth(this.lineWidth);
            blurPaint.setStyle(Paint.Style.STROKE);
            blurPaint.setColor(this.color);
            blurPaint.setMaskFilter(new BlurMaskFilter(4.0F, BlurMaskFilter.Blur.OUTER));
            // OUTER blur paints only outside the stroke's shape, a halo around the line in the
            // segment colours.
            this.drawCompressedLine(canvas, blurPaint, 0.0F, 0.0F, true, false);
        }
        Paint linePaint = new Paint();
        linePaint.setColor(this.color);
        linePaint.setStrokeWidth(this.lineWidth);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        // The shadow pass draws without antialiasing.
        linePaint.setAntiAlias(!isShadow);
        // A width of zero or less draws no main line, though fill and glow still appear.
        if (this.lineWidth > 0.0F) {
            this.drawSegments(canvas, linePaint, 0.0F, 0.0F, true);
        }
    }
}
