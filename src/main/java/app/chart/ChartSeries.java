/*
 * Base class for chart series: it stores points in the order they are added and tracks their x and
 * y extents as they come in. Subclasses draw through the chart given to setChart, reading points
 * by index and y values through getSmoothedValue. Lookups cover the nearest point by x and a
 * simple moving average over neighbouring points, which can be limited by an x tolerance.
 */
package app.chart;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

import pl.dorbezo.android.chart.VenChart;

public abstract class ChartSeries {

    public int labelSize = 0;
    /**
     * Set through setChart; subclasses read its axes and chart rectangle while drawing, so it must
     * be set first.
     */
    protected VenChart chart2 = null;
    public abstract void draw(Canvas canvas, boolean isShadow);

    private double minX = Double.NaN;
    private double maxX = Double.NaN;
    private double minY = Double.NaN;
    private double maxY = Double.NaN;

    /**
     * Kept in insertion order with no sorting; drawing and smoothing treat neighbours in this list
     * as neighbours on the chart.
     */
    private ArrayList<LegendPoint> points = new ArrayList();
    public boolean showLabels = true;
    public boolean fillArea = true;
    public String name = "";
    public String suffix = "";
    protected int color = -1;
    public boolean clipToChart = true;
    public RectF bounds = new RectF();
    public boolean interactive = true;
    /**
     * When above zero, smoothing uses only neighbours whose x lies strictly within this distance
     * of the centre point.
     */
    public double tolerance = 0.0;
    /**
     * A radius of 1 or less turns smoothing off and returns raw values.
     */
    private int smoothingRadius = 1;
    private double decayFactor = 0.9;
    public int yAxisIndex = 0;
    public int xAxisIndex = 0;

    public void addPoint(double x, double y, boolean hasColor, int color, String label, boolean ignoreMinY, boolean ignoreMaxY) {
        // Points with NaN y are dropped entirely, so they neither count nor widen the extents.
        if (Double.isNaN(y)) {
            return;
        }
        // The first point seeds the extents, so later Math.min and Math.max calls have real values
        // to compare against.
        if (points.size() == 0) {
            this.minX = x;
            this.maxX = x;
            if (!Double.isNaN(y)) {
                // The ignore flags leave a point out of the y range while still storing it.
                if (!ignoreMinY) {
                    this.minY = y;
                }
                if (!ignoreMaxY) {
                    this.maxY = y;
                }
            }
        } else {
            this.maxX = Math.max(this.maxX, x);
            this.minX = Math.min(this.minX, x);
            if (!Double.isNaN(y)) {
                if (!ignoreMaxY) {
                    this.maxY = Math.max(this.maxY, y);
                }
                if (!ignoreMinY) {
                    this.minY = Math.min(this.minY, y);
                }
            }
        }
        // Points added without a colour use the series colour when drawn.
        LegendPoint point = hasColor ? new LegendPoint(x, y, color) : new LegendPoint(x, y);
        point.label = label;
        this.points.add(point);
    }

    public void addValue(long x, double y) {
        this.addPoint(x, y, false, 0, "", false, false);
    }

    public void addValueWithColor(long x, double y, int color) {
        this.addPoint(x, y, true, color, "", false, false);
    }

    public void addValueWithLabel(long x, double y, String label) {
        this.addPoint(x, y, false, 0, label, false, false);
    }

    /**
     * Resets the extents to NaN so that the next addPoint seeds them again.
     */
    public void clear() {
        this.minX = Double.NaN;
        this.maxX = Double.NaN;
        this.minY = Double.NaN;
        this.maxY = Double.NaN;
        this.points.clear();
    }

    public boolean isContinuous() { return true; }
    public LegendPoint getPoint(int index) { return this.points.get(index); }
    public int getColor() { return this.color; }

    /**
     * An empty suffix gives just the name; otherwise a space joins name and suffix.
     */
    public String getFullName() {
        if (this.suffix.equals("")) {
            return this.name;
        } else {
            return this.name + " " + this.suffix;
        }
    }

    public double getMaxX() { return this.maxX; }
    public double getMaxLimit() { return this.maxY; }
    public double getMinLimit() { return this.minX; }
    public double getMinY() { return this.minY; }

    public LegendPoint getNearestPoint(double x) {
        double minStep = Double.MAX_VALUE;
        int nearest = -1;
        for (int i = 0; i < points.size(); i++) {
            // The strict comparison keeps the earliest of two equally near points; an empty list
            // returns null.
            if (Math.abs(points.get(i).x - x) < minStep) {
                minStep = Math.abs(points.get(i).x - x);
                nearest = i;
            }
        }
        return  nearest >= 0 ? points.get(nearest) : null;
    }

    public double getSmoothedValue(int index) {
        // Plain average over index-r to index+r, cut off at the ends of the list: with radius 2 at
        // index 0 it averages points 0, 1 and 2.
        if (this.smoothingRadius > 1) {
            double sum = 0.0;
            double weightSum = 0.0;
            double x = points.get(index).x;
            for (int i = -this.smoothingRadius; i <= this.smoothingRadius; ++i) {
                int checkIndex = index + i;
                // The centre point always passes this test, because its x distance is 0, so
                // weightSum is at least 1.
                if (checkIndex >= 0 && checkIndex < points.size() && (this.tolerance <= 0.0 || Math.abs(x - points.get(checkIndex).x) < this.tolerance)) {
                    double localWeight = 1;
                    sum += (localWeight * points.get(checkIndex).y);
                    weightSum += localWeight;
                }
            }
            if (weightSum > 0.0) {
                return sum / weightSum;
            }
        }
        return this.points.get(index).y;
    }

    public void setColor(int color) { this.color = color; }

    public void setSmoothingRadius(int radius) {
        if (radius < 0) {
            radius = 0;
        }
        // Clamps the radius to the range 0 to 50.
        this.smoothingRadius = radius > 50 ? 50 : radius;
    }

    public void setChart(VenChart chart) {
        this.chart2 = chart;
    }

    public int getPointCount() {
        return this.points.size();
    }
}
