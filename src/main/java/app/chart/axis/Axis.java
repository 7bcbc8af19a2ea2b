package app.chart.axis;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.chart.ChartSeries;
import app.chart.lines.ReferenceLine;
import pl.dorbezo.android.chart.VenChart;

/** Wspólna baza osi wykresu. */

public abstract class Axis implements Parcelable {

    protected VenChart chart;
    public Rect margins;
    //fixedStep = NaN domyślnie
    private double fixedStep = Double.NaN;
    protected double lowerPaddingPercent, upperPaddingPercent;
    protected double lowerPadding, upperPadding;
    public boolean timeBased = false;
    public boolean visible = true;
    public boolean showTitle = false;
    public String title = "";
    public int titleColor = 0xff999999;

    public String unit = "";
    protected int labelColor = 0;
    protected boolean useThemeColor = true;

    public String dateFormat = "HH:mm";
    public String secondaryDateFormat = "";

    public enum RangeMode { Auto, Manual, HalfAuto }
    public double manualMin = Double.NaN;
    public RangeMode minMode = RangeMode.Auto;
    public double manualMax = Double.NaN;
    public RangeMode maxMode = RangeMode.Auto;
    private double minLimit = Double.NaN;
    private double maxLimit = Double.NaN;
    public enum AxisPosition { Left, Right, LeftRight, Top, Bottom }
    public AxisPosition position = AxisPosition.Bottom;
    public double labelSpacing = 10;
    public int fixedTextSize = -1;
    private Typeface typeface = null;
    protected Paint labelPaint = new Paint(),
            gridPaint = new Paint(),
            axisPaint = new Paint(),
            titlePaint = new Paint();

    /** Wewnętrzny stan zakresu (pan/zoom). */
    protected double viewMin = Double.NaN, viewMax = Double.NaN;
    /** Granice obliczone z danych. */
    protected double dataMin = Double.NaN, dataMax = Double.NaN;
    /** Minimalny rozpiętość widoku (span). */
    private double minSpan = 0;

    /** Historia zoomów — pozwala cofnąć powiększenie. */
    private java.util.ArrayList<Range> rangeHistory = new java.util.ArrayList<>();

    /** Prosta klasa zakresu do historii. */
    private class Range {
        public double min, max;
        public Range(double min, double max) {
            this.min = min;
            this.max = max;
        }
    }

    public Axis(VenChart chart) {
        this.chart = chart;
    }

    /**
     * Ustawia żądaną maksymalną wartość osi zgodnie z podanym trybem.
     */
    public void setMaximum(RangeMode mode, double value) {
        this.maxMode = mode;
        this.manualMax = value;
    }

    /**
     * Ustawia minimalny rozpiętość widoku między min i max.
     */
    public void setMinSpan(double minSpan) {
        this.minSpan = minSpan;
    }

    /**
     * Ustawia żądaną minimalną wartość osi zgodnie z podanym trybem.
     */
    public void setMinimum(RangeMode mode, double value) {
        this.minMode = mode;
        this.manualMin = value;
    }
    /** Ustawia stałą odległość pomiędzy wartościami na osi. */
    public void setFixedStep(double step) {
        this.fixedStep = step;
    }

    /** Ustawia kolor etykiet. */
    public void setLabelColor(int color) {
        this.useThemeColor = false;
        this.labelColor = color;
    }

    /** Ustawia czcionkę tekstu używaną dla tej osi. */
    public void setTypeface(Typeface typeface) { this.typeface = typeface; }

    /** Zapisuje bieżący zakres w historii i ustawia nowy. Używane przy zoomie. */
    public void pushRange(double min, double max) {
        // Only a complete current range is saved, so a push made while the view is still automatic
        // (NaN) leaves nothing to pop back to.
        if (!Double.isNaN(viewMin) && !Double.isNaN(viewMax)) {
            rangeHistory.add(new Range(viewMin, viewMax));
        }
        viewMin = min;
        viewMax = max;
    }
    /** Ustawia dowolny zakres, ograniczając go do granic danych. Używane przy panningu. */
    public void clampRange(double min, double max) {
        // No check that min stays below max or that the span is kept, so a pan past a data edge
        // narrows the view instead of shifting it.
        if (min < dataMin) min = dataMin;
        if (max > dataMax) max = dataMax;
        viewMin = min;
        viewMax = max;
    }
    /** Cofa zoom do poprzedniego zakresu lub resetuje do pełnego (autoskalowanie). */
    public void popRange(boolean forceFullReset) {
        // forceFullReset drops every saved level at once. An empty history also falls through to
        // the reset, so popping never fails.
        if (rangeHistory.size() > 0 && !forceFullReset) {
            viewMin = rangeHistory.get(rangeHistory.size() - 1).min;
            viewMax = rangeHistory.get(rangeHistory.size() - 1).max;
            rangeHistory.remove(rangeHistory.size() - 1);
        } else {
            rangeHistory.clear();
            // NaN view bounds make getMin and getMax fall back to the range modes and data bounds.
            viewMin = Double.NaN;
            viewMax = Double.NaN;
        }
    }

    /** Czy oś ma aktywny zakres widoku (pan/zoom)? */
    public boolean hasViewRange() {
        // True when either bound is set, even though getMin and getMax test each bound on its own.
        return !Double.isNaN(viewMin) || !Double.isNaN(viewMax);
    }

    /** Oblicza granice danych dla tej osi. */
    public void computeDataBounds() {
        dataMin = Double.NaN;
        dataMax = Double.NaN;

        // Oblicz zakres z serii, które są dopasowane do wykresu
        for (final ChartSeries chartSeries : chart.legendItems) {
            if (chartSeries.clipToChart) {
                // Both bounds are gathered from every clipped series on this axis.
                if (this instanceof HorizontalAxis && chart.bottomAxes.get(chartSeries.xAxisIndex) == this) {
                    if (!Double.isNaN(chartSeries.getMinLimit())) {
                        if (Double.isNaN(dataMin)) {
                            dataMin = chartSeries.getMinLimit();
                        } else {
                            dataMin = Math.min(dataMin, chartSeries.getMinLimit());
                        }
                    }
                    if (!Double.isNaN(chartSeries.getMaxX())) {
                        if (Double.isNaN(dataMax)) {
                            dataMax = chartSeries.getMaxX();
                        } else {
                            dataMax = Math.max(dataMax, chartSeries.getMaxX());
                        }
                    }
                }
                if (this instanceof VerticalAxis && chart.leftAxes.get(chartSeries.yAxisIndex) == this) {
                    if (!Double.isNaN(chartSeries.getMinY())) {
                        if (Double.isNaN(dataMin)) {
                            dataMin = chartSeries.getMinY();
                        } else {
                            dataMin = Math.min(dataMin, chartSeries.getMinY());
                        }
                    }
                    if (!Double.isNaN(chartSeries.getMaxLimit())) {
                        if (Double.isNaN(dataMax)) {
                            dataMax = chartSeries.getMaxLimit();
                        } else {
                            dataMax = Math.max(dataMax, chartSeries.getMaxLimit());
                        }
                    }
                }
            }
        }

        // Uwzględnij granice linii (linie poziome dla osi pionowych, pionowe dla poziomych)
        if (this instanceof VerticalAxis) {
            for (ReferenceLine line : chart.horizontalLines) {
                // Lines on hidden or other axes are skipped. While a bound is still NaN,
                // comparisons with it are false, so a line cannot start a bound alone.
                if (!line.visible || chart.leftAxes.get(line.axisIndex) != this) continue;
                double v = line.value;
                if (v > dataMax) dataMax = v;
                if (v < dataMin) dataMin = v;
            }
        }
        if (this instanceof HorizontalAxis) {
            for (ReferenceLine line : chart.verticalLines) {
                if (!line.visible || chart.bottomAxes.get(line.axisIndex) != this) continue;
                double v = line.value;
                if (v > dataMax) dataMax = v;
                if (v < dataMin) dataMin = v;
            }
        }

        // Zastosuj padding
        double paddingLower = Math.abs(dataMax - dataMin) * lowerPaddingPercent * 0.01;
        double paddingUpper = Math.abs(dataMax - dataMin) * upperPaddingPercent * 0.01;
        dataMin = dataMin - paddingLower - lowerPadding;
        dataMax = dataMax + paddingUpper + upperPadding;
        // Uwzględnij minimalny rozpiętość (minSpan)
        double span = dataMax - dataMin;
        // Any shortfall against minSpan is split evenly. For example, a span of 4 with minSpan 10
        // widens each side by 3.
        double minSpanPadding = Math.max(0, minSpan - span);
        dataMin = dataMin - minSpanPadding / 2;
        dataMax = dataMax + minSpanPadding / 2;
        // A zero span would make interpolation return the mid-pixel for every value. It is widened
        // by one unit, or by one second when timeBased, on each side.
        if (Math.abs(dataMin - dataMax) == 0) {
            dataMin = dataMin - (timeBased ? 1000 : 1);
            dataMax = dataMax + (timeBased ? 1000 : 1);
        }
    }

    /** Formatuje wartość osi używając formatu daty osi. */
    public String formatDefault(double value) {
        // A new formatter is built on every call because SimpleDateFormat keeps mutable state. The
        // fraction of a millisecond is truncated by the long cast.
        SimpleDateFormat dateFormat = new SimpleDateFormat(this.dateFormat);
        return dateFormat.format((new Date(((long) value))));
    }

    /** Formatuje wartość osi używając daty niestandardowej. */
    public String formatWithPattern(double value, String patten) {
        SimpleDateFormat axisLabelDateFormat = new SimpleDateFormat(patten);
        return axisLabelDateFormat.format(new Date((long) value));
    }

    /** Zwraca miejsce potrzebne na oś. */
    public abstract float measure(float size);

    /** Rysuje oś. */
    public abstract void draw(Canvas g, Rect bounds);

    @Override
    public int describeContents() { return 0; }

    public void readFromParcel(Parcel in) {}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The tag written here must match the one CREATOR reads: 0 for horizontal, 1 for
        // everything else.
        if (this instanceof HorizontalAxis)
            out.writeInt(0);
        else
            out.writeInt(1);
    }

    public static final Parcelable.Creator<Axis> CREATOR = new Creator<Axis>() {
        @Override
        public Axis createFromParcel(Parcel source) {
            // A tag other than 0 or 1 leaves axis null, and the following call throws. The
            // restored axis has no chart until one is assigned.
            Axis axis = null;
            int type = source.readInt();
            if (type == 0)
                axis = new HorizontalAxis(null);
            else if (type == 1)
                axis = new VerticalAxis(null);
            axis.readFromParcel(source);
            return axis;
        }

        @Override
        public Axis[] newArray(int size) {
            return new Axis[size];
        }
    };

    /**
     * Interpoluje ważny zakres.
     *
     * @param ch Wartość która powinna zostać przeliczona.
     * @param min Minimalna wartość bieżącej skali.
     * @param max Maksymalna wartość bieżącej skali
     *
     * @return Rozwiązanie w zakresie pikseli.
     */
    private float interpolate(double ch, double min, double max) {
        float[] bounds = this.getPixelBounds();
        double currentData = max - min;
        // A zero range maps to half the pixel width, measured from zero rather than from the first
        // pixel bound.
        if (currentData == 0) {
            return ((bounds[1] - bounds[0]) / 2);
        }
        double delta = (ch - min) / currentData;
        if (this instanceof HorizontalAxis) {
            return (float) (bounds[0] + delta * (bounds[1] - bounds[0]));
        } else {
            // Vertical pixels grow downward, so the minimum value maps to the bottom bound.
            return (float) (bounds[1] - delta * (bounds[1] - bounds[0]));
        }
    }

    /**
     * Przelicza pozycję w pikselach na wartość danych.
     *
     * @param pixel piksel do przeliczenia.
     * @param min Minimalna wartość bieżącej skali.
     * @param max Maksymalna wartość bieżącej skali

     * @return Rozwiązanie w zakresie wartości, lub NaN jeżeli
     * piksel jest poza zakresem osi.
     */
    private double pixelToRange(float pixel, double min, double max) {
        float[] bounds = this.getPixelBounds();
        // Pixels outside the axis give NaN rather than extrapolated values.
        if (pixel < bounds[0] || pixel > bounds[1]) {
            return Double.NaN;
        }
        float delta;
        if (this instanceof HorizontalAxis) {
            delta = pixel - bounds[0];
        } else {
            delta = bounds[1] - pixel;
        }
        return min + (delta / (bounds[1] - bounds[0])) * (max - min);
    }

    /**
     * Zaokrągla krok do „ładnej” wartości (1, 2, 5 razy potęga dziesięciu).
     *
     * @param targetStep Szacowany krok.
     * @return Zaokrąglony krok
     */
    private double niceStep(double targetStep) {
        // The magnitude is clamped at -1, so tiny steps are scaled only by 10. The lower buckets
        // 0.5, 0.1 and 0.01 then cover them. For example, 0.003 becomes 0.03 after scaling, falls
        // in the 0.1 bucket, and returns 0.01.
        int mag = (int) Math.floor(Math.log10(targetStep));
        if (mag < -1) {
            mag = -1;
        }
        targetStep = targetStep * Math.pow(10, -mag);
        double returnStep = 1;
        // Each value rounds up to the next 1, 2, 5 or 10. For example, 37 scales to 3.7 and
        // returns 50.
        if (targetStep > 5) {
            returnStep = 10;
        } else if (targetStep > 2) {
            returnStep = 5;
        } else if (targetStep > 1) {
            returnStep = 2;
        } else if (targetStep > 0.5) {
            returnStep = 1;
        } else if (targetStep > 0.1) {
            returnStep = 0.5;
        } else if (targetStep > 0.01) {
            returnStep = 0.1;
        } else {
            returnStep = 0.01;
        }
        return returnStep * Math.pow(10, mag);
    }

    /**
     * Zaokrągla krok czasowy (w milisekundach) do sekund, minut, godzin lub dni.
     *
     * @param targetStep Szacowany zakres czasu.
     */
    private double niceTimeStep(double targetStep) {
        // Steps are tried in ascending order as seconds, then the same multipliers as minutes,
        // then hours. The first value not smaller than the target is used.
        long[] seconds = { 1, 2, 5, 10, 15, 20, 30, 60 };
        long[] hours = { 1, 2, 4, 6, 8, 12, 24 };
        // do 60 sekund
        for (int i = 0; i < seconds.length; i++) {
            if (targetStep <= seconds[i] * 1000) {
                return seconds[i] * 1000;
            }
        }
        // do 60 minut
        for (int i = 0; i < seconds.length; i++) {
            if (targetStep <= seconds[i] * 60 * 1000) {
                return seconds[i] * 60 * 1000;
            }
        }
        // do 24 godzin
        for (int i = 0; i < hours.length; i++) {
            if (targetStep <= hours[i] * 60 * 60 * 1000) {
                return hours[i] * 60 * 60 * 1000;
            }
        }
        // pełne dni
        long time = 0;
        // Whole days are checked from 0 up to 364. Larger targets are rounded up to whole days
        // the same way.
        for (int i = 0; i < 365; i++) {
            if (targetStep <= time) {
                return time;
            }
            time += 24 * 60 * 60 * 1000;
        }
        return Math.ceil(targetStep / (24 * 60 * 60 * 1000)) * 24 * 60 * 60 * 1000;
    }

    /** Zwraca maksymalną logiczną wartość w osi. */
    public double getMax() {
        double axisMax = 0;
        // The view range takes priority over the mode. HalfAuto only widens past manualMax, so NaN
        // results propagate per Math.max.
        if (!Double.isNaN(viewMax))
            axisMax = viewMax;
        else if (maxMode == RangeMode.Manual) {
            axisMax = manualMax;
        } else if (maxMode == RangeMode.HalfAuto) {
            axisMax = Math.max(manualMax, dataMax);
        } else {
            axisMax = dataMax;
        }
        return axisMax;
    }

    /** Zwraca minimalną logiczną wartość w osi. */
    public double getMin() {
        double axisMin = 0;
        if (!Double.isNaN(viewMin))
            axisMin = viewMin;
        else if (minMode == RangeMode.Manual) {
            axisMin = manualMin;
        } else if (minMode == RangeMode.HalfAuto) {
            axisMin = Math.min(manualMin, dataMin);
        } else {
            axisMin = dataMin;
        }
        return axisMin;
    }

    /** Przelicza wartość na pozycję w pikselach. */
    public float valueToPixel(double value) {
        float result = interpolate(value, getMin(), getMax());
        return result;
    }

    /**
     * Wyrównuje wartość maksymalną w górę do wielokrotności kroku.
     */
    protected double alignMax(double step) {
        double maxAligned = getMax();
        // Time based alignment
        if (timeBased) {
            Date date = new Date((long) (maxAligned));
            maxAligned = step * Math.ceil(
                    (maxAligned - (date.getTimezoneOffset() * 60 * 1000)) / step);
            maxAligned += (date.getTimezoneOffset() * 60 * 1000);
        } else {
            // With time, steps are aligned in local time by removing the timezone offset first, so
            // day and hour ticks land on local midnight and whole hours.
            maxAligned = step * Math.ceil(getMax() / step);
        }
        return maxAligned;
    }

    /**
     * Wyrównuje wartość minimalną w dół do wielokrotności kroku.
     */
    protected double alignMin(double step) {
        double minAligned;
        if (timeBased) {
            Date date = new Date((long) (getMin()));
            // The offset is taken at the minimum's own instant and added back after rounding down.
            minAligned = step * Math.floor((getMin() - (date.getTimezoneOffset() * 60 * 1000)) / step);
            minAligned = minAligned + (date.getTimezoneOffset() * 60 * 1000);
        } else {
            minAligned = step * Math.floor(getMin() / step);
        }
        return minAligned;
    }

    /**
     * Zwraca limit wartości maksymalnej aktualnej osi.
     */
    public double getMaxLimit() {
        return maxLimit;
    }

    /**
     * Zwraca limit wartości minimalnej aktualnej osi.
     */
    public double getMinLimit() {
        return minLimit;
    }

    /**
     * Oblicza krok podziałki dla bieżącego zakresu osi.
     *
     * @param targetCount Szacowana ilość kroków.
     * @return Krok między podziałkami
     */
    protected double chooseStep(double targetCount) {
        return computeStep(getMin(), getMax(), targetCount);
    }

    /** Oblicza krok podziałki dla zakresu min–max. */
    protected double computeStep(double min, double max, double stepCount) {
        if (!Double.isNaN(fixedStep)) {
            return fixedStep;
        }
        // The label count is floored. A count below 1 gives a zero divisor, which makes the target
        // step infinite.
        double niceMax = Math.floor(stepCount);
        if (timeBased) {
            return niceTimeStep(Math.abs(max - min) / niceMax);
        } else {
            return niceStep(Math.abs(max - min) / niceMax);
        }
    }

    /**
     * Redukuje wartość pixela do wartości chartu.
     *
     * @param pixel pixel który będzie poddany obliczeniom.
     * @return Wartość lub NaN jeżeli jest poza zasięgiem.
     */
    public double pixelToValue(float pixel) {
        return pixelToRange(pixel, getMin(), getMax());
    }

    protected abstract float[] getPixelBounds();

    /** Konfiguruje pędzle (kolor, gruboś, czcionka) dla etykiet, siatki i tytułu. */
    protected void configurePaints() {
        titlePaint.setStrokeWidth(0);
        titlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        titlePaint.setTextSize(chart.style.titleTextSize);
        titlePaint.setColor(titleColor);
        titlePaint.setAntiAlias(true);

        labelPaint.setStrokeWidth(0);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(chart.style.labelTextSize);
        labelPaint.setColor(useThemeColor ? chart.style.labelColor : labelColor);
        labelPaint.setAntiAlias(true);
        if (typeface != null) labelPaint.setTypeface(typeface);
        // The style typeface overrides the axis typeface, and a fixed text size overrides the
        // style size.
        if (chart.style.labelTypeface != null) labelPaint.setTypeface(chart.style.labelTypeface);
        if (fixedTextSize > 0) labelPaint.setTextSize(fixedTextSize);

        // A new dash effect is set on every configure call. The grid is dashed with 5 px on and 2
        // px off.
        gridPaint.setPathEffect(new DashPathEffect(new float[] { 5, 2 }, 1));
        gridPaint.setStrokeWidth(0);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setColor(chart.style.gridColor);
        gridPaint.setAntiAlias(false);

        axisPaint.setStrokeWidth(1);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(chart.style.axisColor);
        axisPaint.setAntiAlias(false);
    }

    /**
     * Formatuje wartość jako tekst
     * z dokładnością określoną krokiem (im mniejszy krok, tym więcej miejsc po przecinku).
     */
    protected String formatValue(double value, double step) {
        String result = "";
        // The decimal places follow the step size, so adjacent labels differ visibly. For example,
        // a step of 0.05 gives two decimals.
        if (step < 1E-4) {
            result += new DecimalFormat("0.00000").format(value);
        } else if (step < 1E-3) {
            result += new DecimalFormat("0.0000").format(value);
        } else if (step < 1E-2) {
            result += new DecimalFormat("0.000").format(value);
        } else if (step < 1E-1) {
            result += new DecimalFormat("0.00").format(value);
        } else if (step < 1) {
            result += new DecimalFormat("0.0").format(value);
        } else {
            result += new DecimalFormat("0").format(value);
        }
        return result;
    }

    /** Ustawia padding procentowy (0–100% zakresu) od góry i dołu. */
    public void setPaddingPercent(double percent) {
        // The same percent applies to both ends and is read as percent of the data span.
        this.lowerPaddingPercent = percent;
        this.upperPaddingPercent = percent;
    }

    /** Ustawia stały padding w jednostkach wartości od góry i dołu. */
    public void setPadding(double padding) {
        this.lowerPadding = padding;
        this.upperPadding = padding;
    }
}
