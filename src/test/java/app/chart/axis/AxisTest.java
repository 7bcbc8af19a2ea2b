package app.chart.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.View;

import app.chart.BarSeries;
import app.chart.lines.ReferenceLine;
import host.AppHost;
import pl.dorbezo.android.chart.VenChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The statistics charts' axes: step choice, range modes, data bounds and pixel mapping. */
@RunWith(RobolectricTestRunner.class)
public class AxisTest {
    private static final long DAY = 24 * 3600 * 1000L;

    private static VerticalAxis axis(VenChart chart) {
        VerticalAxis a = new VerticalAxis(chart);
        a.start = 0;
        a.length = 260;
        return a;
    }

    @Test
    public void stepsRoundUpToOneTwoFiveOrToWholeTimeUnits() {
        VerticalAxis a = axis(null);
        assertEquals(50, a.computeStep(0, 37, 1), 1e-9);
        assertEquals(2, a.computeStep(0, 12, 8), 1e-9);
        assertEquals(0.5, a.computeStep(20, 22.4, 8), 1e-9);
        assertEquals(0.01, a.computeStep(0, 0.003, 1), 1e-12);
        a.timeBased = true;
        assertEquals(120_000, a.computeStep(0, 90_000, 1), 0);
        assertEquals(4 * 3600_000, a.computeStep(0, 3 * 3600_000 + 1, 1), 0);
        assertEquals(4 * DAY, a.computeStep(0, 7 * DAY, 2), 0);
        assertEquals(730 * DAY, a.computeStep(0, 1460 * DAY, 2), 0);
        a.setFixedStep(6);
        assertEquals(6, a.computeStep(0, 1000, 3), 0);
    }

    @Test
    public void rangesFollowTheirModeAndTheZoomHistoryAndMapToPixels() {
        VenChart chart = new VenChart(AppHost.app(), null);
        VerticalAxis a = axis(chart);
        chart.leftAxes.set(0, a);
        BarSeries bars = new BarSeries();
        bars.addValue(0, 4);
        bars.addValue(DAY, 8);
        chart.legendItems.add(bars);

        a.computeDataBounds();
        assertEquals(4, a.getMin(), 0);
        assertEquals(8, a.getMax(), 0);
        a.setPaddingPercent(25);
        a.setMinSpan(10);
        a.computeDataBounds();
        // 1 of padding each side gives 3..9, widened to a span of 10
        assertEquals(1, a.getMin(), 1e-9);
        assertEquals(11, a.getMax(), 1e-9);
        ReferenceLine line = new ReferenceLine();
        line.value = 30;
        chart.horizontalLines.add(line);
        a.setPaddingPercent(0);
        a.computeDataBounds();
        assertEquals(30, a.getMax(), 1e-9);
        // one point only: the range opens by one each side
        bars.clear();
        chart.horizontalLines.clear();
        bars.addValue(0, 5);
        a.setMinSpan(0);
        a.computeDataBounds();
        assertEquals(4, a.getMin(), 0);
        assertEquals(6, a.getMax(), 0);

        a.setMinimum(Axis.RangeMode.Manual, 0);
        a.setMaximum(Axis.RangeMode.HalfAuto, 26);
        assertEquals(0, a.getMin(), 0);
        assertEquals(26, a.getMax(), 0);
        // the minimum at the bottom, the maximum at the top; off the axis there is no value
        assertEquals(260, a.valueToPixel(0), 1e-3);
        assertEquals(130, a.valueToPixel(13), 1e-3);
        assertEquals(19.5, a.pixelToValue(65), 1e-6);
        assertTrue(Double.isNaN(a.pixelToValue(261)));

        a.pushRange(2, 12);
        // ticks start and end on whole steps around the range
        assertEquals(0, a.alignMin(5), 0);
        assertEquals(15, a.alignMax(5), 0);
        a.pushRange(4, 6);
        assertTrue(a.hasViewRange());
        assertEquals(4, a.getMin(), 0);
        a.popRange(false);
        assertEquals(2, a.getMin(), 0);
        assertEquals(12, a.getMax(), 0);
        a.popRange(false);
        assertFalse(a.hasViewRange());
        assertEquals(26, a.getMax(), 0);
    }

    @Test
    public void chartLaysOutItsAxesAroundTheBarsWhenSized() {
        ShadowLog.clear();
        VenChart chart = new VenChart(AppHost.app(), null);
        chart.leftAxes.get(0).setMaximum(Axis.RangeMode.Manual, 26);
        chart.leftAxes.get(0).setMinimum(Axis.RangeMode.Manual, 0);
        chart.bottomAxes.get(0).setPaddingPercent(10);
        BarSeries bars = new BarSeries();
        for (int d = 0; d < 7; d++)
            bars.addValueWithLabel(d * DAY, 12, "d" + d);
        chart.legendItems.add(bars);
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 600, 300);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VenChart"))
            assertTrue(item.msg, item.type != Log.ERROR);
        assertNotNull(chart.leftAxes.get(0).margins);
        assertTrue(chart.getChartRect().width() > 0 && chart.getChartRect().width() < 600);
        // six days of data and 10 % of them on each side
        assertEquals(-0.6 * DAY, chart.bottomAxes.get(0).getMin(), 1);
        assertEquals(6.6 * DAY, chart.bottomAxes.get(0).getMax(), 1);
        assertEquals(chart.getChartRect().bottom, chart.leftAxes.get(0).valueToPixel(0), 1);
    }
}
