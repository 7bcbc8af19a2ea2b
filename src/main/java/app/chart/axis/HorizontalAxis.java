/*
 * Lays out and paints a horizontal chart axis. measure reports the vertical space needed for tick
 * labels, an optional secondary date row, the title and any bar-series label text. draw then
 * paints dashed grid lines, centred labels, the axis line and the title. Both rely on
 * configurePaints from the base class to size labelPaint before any text is measured. draw also
 * relies on the margins rectangle having been set beforehand, since labels and the axis line are
 * positioned from margins.bottom.
 */
package app.chart.axis;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Date;

import app.chart.BarSeries;
import app.chart.ChartSeries;
import pl.dorbezo.android.chart.VenChart;

/** Odpowiadający za rysowanie osi poziomych.
 */
public class HorizontalAxis extends Axis {

    public HorizontalAxis(VenChart chart) {
        super(chart);
    }

    public HorizontalAxis(VenChart chart, boolean timeBased, String title, AxisPosition position) {
        super(chart);
        this.timeBased = timeBased;
        this.title = title;
        this.position = position;
    }
    /**
     * Left and right of the chart rectangle in ascending order, so the base interpolation maps the
     * axis minimum to the left edge whatever the rectangle's orientation.
     */
    @Override
    protected float[] getPixelBounds() {
        float l = Math.min(chart.getChartRect().left, chart.getChartRect().right);
        float r = Math.max(chart.getChartRect().left, chart.getChartRect().right);
        return new float[] { l, r };
    }

    /** Rysuje oś poziomą z siatką, podziałkami i etykietami. */
    @Override
    public void draw(Canvas g, Rect bounds) {
        if (!visible) return;

        // Paints must be configured first, because the width estimate below measures text with
        // labelPaint.
        configurePaints();
        //Obliczanie optymalnej ilości kroków na osi dla czytelności opisu
        double half = (Math.max(labelPaint.measureText(formatWithPattern(new Date().getTime(), dateFormat)),
                labelPaint.measureText(formatWithPattern(new Date().getTime(), secondaryDateFormat))) + this.labelSpacing);
        // The available width divided by one label's width plus labelSpacing is the target label
        // count; e.g. 600 px over 60 px asks chooseStep for about 10 steps.
        double gridSpacing = this.chooseStep(bounds.width() / half);
        double min = this.alignMin(gridSpacing);
        // The range is aligned outward to whole steps and one extra step is added so the loop
        // passes the last visible tick; e.g. a range of 3..97 with step 20 walks 0, 20, ..., 120.
        double max = this.alignMax(gridSpacing) + gridSpacing;
        double v = min;
        String lastTimeStr = "";
        //Pętla pomiędzy wyliczonym zakresem i skokiem kroku, który został wcześniej wyliczony
        while (v <= max) {
            // Strict bounds skip ticks lying exactly on the axis ends, so with a range of 0..100
            // and step 20 only 20, 40, 60 and 80 get a line and a label.
            if (v > getMin() && v < getMax()) {
                float pixel = this.valueToPixel(v);
                //Rysowanie linii siatki na osi
                g.drawLine(pixel, bounds.top + 1, pixel, bounds.bottom + 2, gridPaint);
                //Rysowanie etykiet: data i czas albo wartość liczbowa
                if (timeBased) {
                    double date = (long) v;
                    String time = formatWithPattern(date, dateFormat);
                    g.drawText(time, pixel - labelPaint.measureText(time) / 2,
                            margins.bottom + labelPaint.getTextSize(), labelPaint);
                    if (!secondaryDateFormat.equals("")) {
                        String secondaryTime = formatWithPattern(date, secondaryDateFormat);
                        // The secondary row is drawn only when its text differs from the previous
                        // drawn tick's, so a day pattern appears once per day rather than under
                        // every hour tick.
                        if (!lastTimeStr.equals(secondaryTime)) {
                            g.drawText(secondaryTime, pixel - labelPaint.measureText(secondaryTime) / 2,
                                    margins.bottom + labelPaint.getTextSize() + labelPaint.getTextSize(), labelPaint);
                        }
                        lastTimeStr = secondaryTime;
                    }
                } else {
                    String value = formatValue(v, gridSpacing);
                    g.drawText(value, pixel - labelPaint.measureText(value) / 2,
                            margins.bottom + labelPaint.getTextSize(), labelPaint);
                }

            }
            v += gridSpacing;
        }
        //Linia osi
        g.drawLine(bounds.left, margins.bottom, bounds.right, margins.bottom, axisPaint);

        //Tytuł osi pod etykietami
        if (title != null && !title.equals("")) {
            if (showTitle) {
                g.drawText(title, bounds.left + (bounds.width() / 2) - titlePaint.measureText(title) / 2,
                        margins.bottom + labelPaint.getTextSize() + titlePaint.getTextSize(), titlePaint);
            }
        }

    }

    /** Zwraca wymagany margines na oś: etykiety, tytuł i opisy słupków. */
    @Override
    public float measure(float size) {
        // Bar-series label heights are summed, truncated to int at each addition, and this space
        // is reserved even when the axis itself is hidden.
        int lines = 0;
        for (ChartSeries chartSeries : chart.legendItems) {
            if (chartSeries instanceof BarSeries) {
                if (((BarSeries) chartSeries).getLabelPaint() != null)
                    lines = (int) (lines + ((BarSeries) chartSeries).getLabelPaint().getTextSize());
            }
        }

        if (!visible) return lines;
        configurePaints();
        int rows = 1;
        if (!secondaryDateFormat.equals(""))
            rows = 2;
        if (title != null && !title.equals("")) {
            if (showTitle) {
                // Example: label size 12 with a secondary format and a shown title of size 10
                // gives 2 × 14 + 13 = 41, plus the bar label space.
                return (rows * (labelPaint.getTextSize() + 2)) + (titlePaint.getTextSize() * 1.3f) + lines;
            }
        }
        return rows * (labelPaint.getTextSize() + 2) + lines;
    }

}
