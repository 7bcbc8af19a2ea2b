/*
 * Lays out and paints a vertical value axis that can sit on the left, the right or both sides of
 * the plot. measure estimates the width of the widest tick label for the current range so the
 * caller can reserve a margin. draw picks a step from the available height, then paints grid
 * lines, labels with the unit appended and the axis line for each active side. Pixel positions
 * come from getPixelBounds, which follows either the chart rectangle or a custom segment given by
 * start and length, shrunk by topOffset and bottomOffset.
 */
package app.chart.axis;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import pl.dorbezo.android.chart.VenChart;

/** Pionowa oś wykresu z etykietami wartości i siatką. */


public class VerticalAxis extends Axis {

    public VerticalAxis(VenChart chart) {
        super(chart);
    }

    public VerticalAxis(VenChart chart, boolean timeBased, String title, AxisPosition position) {
        super(chart);
        this.timeBased = timeBased;
        this.title = title;
        this.position = position;
    }

    /**
     * Czy linie siatki są rysowane z gradientem
     */
    public boolean gradientEnabled = false;
    /**
     * Odstęp początku osi od góry
     */
    public int topOffset = 0;
    /**
     * Odstęp końca osi od dołu
     */
    public int bottomOffset = 0;
    /**
     * Obliczona szerokość etykiet
     */
    private float labelWidth = 0;
    /**
     * Szerokość etykiet definiowana ręcznie
     */
    private float fixedLabelWidth = 0;
    /**
     * odstęp tekstu od osi
     */
    public int labelGap = 0;
    /**
     * długość osi
     */
    public int length = 0;

    /**
     * Początek osi w pikselach (gdy length > 0)
     */
    public int start = 0;


    /**
     * With a positive length the axis covers its own segment: start 100, length 200 and offsets 10
     * and 20 give pixels 110 to 280. Otherwise it spans the chart rectangle's height. The base
     * interpolation maps the minimum to the second, lower bound.
     */
    @Override
    protected float[] getPixelBounds() {
        if (length > 0) {
            return new float[]{start + topOffset, start + length - bottomOffset};
        } else {
            float t = Math.min(chart.getChartRect().top, chart.getChartRect().bottom) + topOffset;
            float b = Math.max(chart.getChartRect().top, chart.getChartRect().bottom) - bottomOffset;
            return new float[]{t, b};
        }
    }

    /**
     * Rysuje oś pionową z siatką, podziałkami i etykietami.
     */
    @Override
    public void draw(Canvas g, Rect bounds) {
        if (!visible) return;

        // Pobierz ustawienia rysowania jak siatka, etykiety, linie
        configurePaints();
        Rect r = new Rect();
        // The height of "0" is used to centre left-side labels vertically on their tick.
        labelPaint.getTextBounds("0", 0, 1, r);

        // Oblicz krok między podziałkami osi pionowej
        double height = (length <= 0) ? bounds.height() : length;
        // The target count is the height divided by one label row; e.g. 300 px with text size 20
        // and labelSpacing 10 asks for about 10 steps.
        double gridSpacing = this.chooseStep(height / (labelPaint.getTextSize() + this.labelSpacing));
        double min = this.alignMin(gridSpacing);
        double max = this.alignMax(gridSpacing) + gridSpacing;

        // Rysuj siatkę i opisy osi z przeliczeniem punktów osi na koordynaty pixelowe
        double v = min;
        while (v <= max) {
            // Unlike the horizontal axis, the check is inclusive, so ticks lying exactly on the
            // range ends are drawn.
            if (v >= getMin() && v <= getMax()) {
                float pixel = this.valueToPixel(v);
                if (position == AxisPosition.Left || position == AxisPosition.LeftRight) {
                    if (gradientEnabled) {
                        // The gradient fades grid lines from opaque white to transparent across
                        // bounds. The shader stays on gridPaint for later lines and later draws,
                        // because configurePaints does not reset it.
                        LinearGradient linearGradient = new LinearGradient(bounds.left - 2, pixel, bounds.right + 0, pixel, 0xffffffff, 0x00FFFFFF, Shader.TileMode.REPEAT);
                        gridPaint.setShader(linearGradient);
                    }
                    g.drawLine(bounds.left - 2 - labelGap, pixel, bounds.right + 0, pixel, gridPaint);
                }
                if (position == AxisPosition.Right || position == AxisPosition.LeftRight) {
                    if (gradientEnabled) {
                        LinearGradient linearGradient = new LinearGradient(bounds.left - 2, pixel, bounds.right + 0, pixel, 0x00FFFFFF, 0xffffffff, Shader.TileMode.REPEAT);
                        gridPaint.setShader(linearGradient);
                    }
                    // Right-side grid lines run from the left of bounds to just beyond the chart
                    // rectangle's right edge, extended by labelGap.
                    g.drawLine(bounds.left + 1, pixel, chart.getChartRect().right + 3 + labelGap, pixel, gridPaint);
                }

                String value = formatValue(v, gridSpacing) + unit;
                // Left labels end 3 px plus labelGap before margins.left, and right labels start
                // the same distance after margins.right.
                if (position == AxisPosition.Left || position == AxisPosition.LeftRight)
                    g.drawText(value, margins.left - this.labelPaint.measureText(value) - 3 - labelGap, pixel + (r.height() / 2), labelPaint);
                if (position == AxisPosition.Right || position == AxisPosition.LeftRight)
                    g.drawText(value,
                            margins.right + 3 + labelGap,
                            valueToPixel(v) + labelPaint.getTextSize() / 2 - 2, labelPaint);
            }
            v += gridSpacing;
        }

        if (position == AxisPosition.Left || position == AxisPosition.LeftRight) {
            g.drawLine(margins.left, bounds.top, margins.left, bounds.bottom, axisPaint);
        }
        if (position == AxisPosition.Right || position == AxisPosition.LeftRight) {
            g.drawLine(margins.right, bounds.top, margins.right, bounds.bottom, axisPaint);
        }
    }

    /** Zwraca szerokość potrzebną na etykiety i tytuł osi. */
    @Override
    public float measure(float size) {
        // labelWidth starts from the fixed width, so a hidden axis reserves fixedLabelWidth, which
        // is zero unless set. A positive fixed width is returned as is, without the extra margin.
        labelWidth = fixedLabelWidth;
        if (!visible) return labelWidth;
        configurePaints();
        if (fixedLabelWidth > 0) return fixedLabelWidth;
        // Obliczanie szerokości etykiety
        double gridSpacing = this.chooseStep(size / (labelPaint.getTextSize() + this.labelSpacing));
        // Labels are measured from the unaligned minimum up to one step past the maximum, each
        // width truncated to whole pixels; e.g. a range of 0..100 with step 20 measures "0"
        // through "120" with the unit appended.
        double v = getMin();
        double max = getMax() + gridSpacing;

        while (v <= max) {
            labelWidth = (int) Math.max(labelWidth, labelPaint.measureText(formatValue(v, gridSpacing) + unit));
            v += gridSpacing;
        }
        // dodaj margines
        labelWidth += 4 + labelGap;

        // A shown title adds 1.3 times its text size to the width.
        if (title != null && !title.equals("")) {
            if (showTitle) {
                return labelWidth + titlePaint.getTextSize() * 1.3f;
            }
        }

        return labelWidth;

    }


}
