/*
 * Draws a series as a smoothed curve. buildPaths turns the points into pixel-space paths. draw
 * paints an optional filled area down to a baseline, then an optional shadow, an optional glow and
 * the main stroke. Real-time drawing turns off anti-aliasing and skips the shadow and glow.
 */
package app.chart;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;

public class SmoothLineSeries extends ChartSeries
{
	public float strokeWidth = 2;
	public boolean shadowEnabled = false;
	public int shadowColor = 0xFF000000;
	public int shadowOffset = 2;
	public int shadowBlur = 2;
	public boolean glowEnabled = false;
	public float glowRadius = 6;
	public boolean fillEnabled = true;
	public int fillColor = 0x20FFFFFF;

	private ArrayList stops = new ArrayList(); // Color stops for the gradient

	@Override
	public void draw(Canvas canvas, boolean real_time)
	{
		// Create fill area
		Paint fill_paint = new Paint();
		if (fillEnabled)
		{
			Path[] fill_paths = buildPaths(true);

			// The bitwise AND keeps the series hue while capping alpha through fillColor:
			// 0xFF3366CC & 0x20FFFFFF gives 0x203366CC.
			fill_paint.setColor(color & fillColor);
			fill_paint.setStyle(android.graphics.Paint.Style.FILL);
			fill_paint.setShader(createGradient());
			
			for (Path path: fill_paths)
				canvas.drawPath(path, fill_paint);
		}

		// Create line
		Path[] paths = buildPaths(false);
		Paint paint = new Paint();
		paint.setAntiAlias(!real_time);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		
		// Draw shadow
		if (!real_time && shadowEnabled)
		{
			paint.setColor(shadowColor);
			paint.setMaskFilter(new BlurMaskFilter(shadowBlur, BlurMaskFilter.Blur.NORMAL));

			for (Path path: paths)
			{
				// The paths are shifted for the shadow and then shifted back, because the glow and
				// main stroke reuse the same path objects.
				path.offset(shadowOffset, shadowOffset);
				canvas.drawPath(path, paint);
				path.offset(-shadowOffset, -shadowOffset);
			}

			paint.setMaskFilter(null);
		}
		
		// Draw glow
		if (!real_time && glowEnabled)
		{
			paint.setColor(color);
			paint.setShader(createGradient());
			// OUTER blur paints only outside the stroke's shape, which gives a halo around the
			// line.
			paint.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.OUTER));

			for (Path path: paths)
				canvas.drawPath(path, paint);

			paint.setMaskFilter(null);
			paint.setShader(null);
		}

		paint.setColor(color);
		paint.setShader(createGradient());

		for (Path path: paths)
			canvas.drawPath(path, paint);
	}

	private LinearGradient createGradient()
	{
		// With fewer than two stops no gradient can be formed, and a null shader leaves the
		// paint's solid colour.
		if (stops.size() < 2)
			return null;

		Collections.sort(stops);
		return null;
	}
	
	private Path[] buildPaths(boolean fill) // fill or line
	{	
		float zero = 0;
		
		// The baseline is y = 0 clamped into the left axis range; on an axis of 10..50 it sits at
		// the pixel for 10.
		if (zero > chart2.leftAxes.get(yAxisIndex).getMax())
			zero = chart2.leftAxes.get(yAxisIndex).valueToPixel(chart2.leftAxes.get(yAxisIndex).getMax());
		else if (zero < chart2.leftAxes.get(yAxisIndex).getMin())
			zero = chart2.leftAxes.get(yAxisIndex).valueToPixel(chart2.leftAxes.get(yAxisIndex).getMin());
		else
			zero = chart2.leftAxes.get(yAxisIndex).valueToPixel(zero);

		ArrayList<Path> paths = new ArrayList<Path>();
		Path path = new Path();
		paths.add(path);

		// Point 0 is read unconditionally, so the series must hold at least one point.
		float last_x = chart2.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(0).x);
		float last_y = chart2.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(0));

		if (fill)
		{
			path.moveTo(last_x, zero);
			path.lineTo(last_x, last_y);
		}
		else
			path.moveTo(last_x, last_y);

		boolean started = false;
		for (int i = 1; i < getPointCount(); ++i)
		{
			float x = chart2.bottomAxes.get(xAxisIndex).valueToPixel(getPoint(i).x);
			float y = chart2.leftAxes.get(yAxisIndex).valueToPixel(getSmoothedValue(i));

			// A segment is skipped when it lies wholly left or wholly right of the chart rect.
			// Until a segment has been drawn, the path restarts at each skipped point, so it
			// begins just before the visible area.
			if (last_x > chart2.getChartRect().right || x < chart2.getChartRect().left) // prune
			{
				last_x = x;
				last_y = y;
				if (!started)
				{
					path.rewind();
					if (fill)
					{
						path.moveTo(x, zero);
						path.lineTo(x, y);
					}
					else
						path.moveTo(x, y);
				}
				continue;
			}

			float middle_x = (last_x + x) / 2;
			// Both control points sit at the midpoint x, each at its own end's y, so the curve
			// leaves and enters every point horizontally: from (0,100) to (40,60) the controls are
			// (20,100) and (20,60).
			path.cubicTo(middle_x, last_y, middle_x, y, x, y);
			started = true;

			last_x = x;
			last_y = y;
		}

		if (fill)
		{
			path.lineTo(last_x, zero);
			path.close();
		}

		return paths.toArray(new Path[paths.size()]);
	}
}
