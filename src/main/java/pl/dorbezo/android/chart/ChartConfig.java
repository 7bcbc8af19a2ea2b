package pl.dorbezo.android.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.wundasmart.app.R;

public class ChartConfig {
    // Margins
    public int marginLeft = 0;          // Left margin
    public int marginTop = 0;           // Top margin
    public int marginRight = 0;         // Right margin
    public int marginBottom = 0;        // Bottom margin
    public int padding = 0;             // Space below the plot area

    // Chart style
    public int backgroundColor = Color.TRANSPARENT;      // Background color
    public int gridColor = 0x60999999;      // Grid color
    public int axisColor = 0xFF393939;    // X axis color

    // Data style
    public int lineColor = 0xFF393939;        // Diagram lines color

    // Text labels
    public int labelColor = 0xFFFFFFFF;                               // Label text color
    public float labelTextSize = 11f;                                 // Label text size
    public Typeface labelTypeface = null;                                   // Label typeface

    // Text values
    public int valueColor = 0xFFFFFFFF;                               // Value text color
    public float valueTextSize = 11f;                                 // Value text size

    // Text title
    public int titleColor = 0xFF2A2A2A;                                // Title text color
    public float titleTextSize = 11f;                                 // Title text size
    public Typeface titleTypeface = null;                                   // Title typeface

    // Legend
    public boolean showLegend = false;                   // Show chart legend

    // Chart type
    public ChartType type = ChartType.None;                            // Chart type

    // Animations
    public boolean animated = true;

    public float offsetX = 0;
    public float offsetY = 0;

    /**
     * Chart type selects the drawing style; None is the initial value before a type is chosen.
     */
    public enum ChartType {
        None,
        LinearVetical,
        Circle,
    }

    public ChartConfig(Context context) {
        // All three text sizes come from the same dimension resource in pixels, truncated to whole
        // pixels, so the 11f defaults above never survive construction.
        labelTextSize = (int)context.getResources().getDimension(R.dimen.chart_default_size);
        valueTextSize = (int)context.getResources().getDimension(R.dimen.chart_default_size);
        titleTextSize = (int)context.getResources().getDimension(R.dimen.chart_default_size);
        // Offsets reuse the same dimension but keep the fractional pixel value.
        offsetX = context.getResources().getDimension(R.dimen.chart_default_size);
        offsetY = context.getResources().getDimension(R.dimen.chart_default_size);
    }

    /**
     * Factory equivalent to the constructor; every instance reads its sizes from the given
     * context's resources.
     */
    public static ChartConfig create(Context context) {
        return new ChartConfig(context);
    }
}
