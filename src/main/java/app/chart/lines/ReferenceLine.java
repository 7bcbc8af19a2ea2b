package app.chart.lines;

/**
 * A straight marker line across the chart at value on one axis: VenChart keeps horizontal lines
 * for its left axes and vertical ones for its bottom axes, and draws the label at the line's end.
 * Visible lines also widen their axis range to include value.
 */
public class ReferenceLine {
    public double value;
    public int axisIndex = 0;
    public boolean visible = true;
    /**
     * ARGB with an alpha byte of 0xFF, so the line is drawn fully opaque.
     */
    public int color = 0xFF393939;
    public float strokeWidth = 1.0f;
    public boolean showLabel = false;
    public String label = "";
    public boolean labelOnLeft = false;
}
