/*
 * Renders a zoomable, pannable chart as a custom Android view: renderChart paints series, axes,
 * legend and reference lines into an offscreen bitmap, and onDraw copies that bitmap to the screen
 * and adds touch feedback on top. onTouchEvent hands each event to one handler chosen by
 * touchMode. The handlers change axis view ranges through pushRange, popRange and clampRange, then
 * call fastRedraw while a gesture runs and redraw when it ends. The handlers and onDraw share
 * touchState and touchRect to know what gesture is in progress. onSizeChanged must run with a
 * positive size before anything is drawn, because it creates the bitmap.
 */
package pl.dorbezo.android.chart;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.chart.ChartSeries;
import app.chart.LegendAdapter;
import app.chart.LegendPoint;

import app.chart.axis.Axis;
import app.chart.axis.Axis.AxisPosition;
import app.chart.axis.HorizontalAxis;
import app.chart.axis.VerticalAxis;

import app.chart.lines.ReferenceLine;
import markers.UpdateEventsListener;

import com.wundasmart.app.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class VenChart extends View
{
	/**
	 * Monitor held by renderChart for the whole render.
	 */
	private Object lock = new Object();
	/**
	 * Supplies the sizes, colors, margins and flags used by layout and painting. init creates it
	 * before any axis exists.
	 */
	public ChartConfig style;
	
	/**
	 * Stays null until onSizeChanged gets a positive size. renderChart and onDraw return early
	 * while it is null.
	 */
	private Bitmap chartBitmap;
	
	/**
	 * Gates the constructor and size-change logs. logTiming separately gates the render timing
	 * logs.
	 */
	public boolean debugEnabled = false;
	public boolean logTiming = false;
	
	/**
	 * These series serve three roles: chart data, legend buttons and touch targets. clipToChart
	 * works as the visibility flag: touches toggle it, and renderChart draws only the series that
	 * have it set. bounds is null until layoutLegend has placed the item, which is why the touch
	 * handlers check for null.
	 */
	public ArrayList<ChartSeries> legendItems = new ArrayList<ChartSeries>();
	/**
	 * Each line's axisIndex selects an entry of leftAxes, so it must be a valid index into that
	 * list.
	 */
	public ArrayList<ReferenceLine> horizontalLines = new ArrayList<ReferenceLine>();
	/**
	 * Here axisIndex selects an entry of bottomAxes.
	 */
	public ArrayList<ReferenceLine> verticalLines = new ArrayList<ReferenceLine>();
	
	/**
	 * init adds one axis to each list. renderChart stops before painting if either list is empty.
	 * The onDraw readouts always use entry 0.
	 */
	public ArrayList<HorizontalAxis> bottomAxes = new ArrayList<HorizontalAxis>();
	public ArrayList<VerticalAxis> leftAxes = new ArrayList<VerticalAxis>();
	
	
	/**
	 * Calls init before reading attributes. The attribute default is the field's current value, so
	 * an unset attribute keeps true. recycle returns the TypedArray to the framework and must
	 * follow the last read.
	 */
	public VenChart(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        
        init(context);
        
        
        // Atrybuty
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VenChart);
        autoSaveInstance = a.getBoolean(R.styleable.VenChart_autoSaveInstance, autoSaveInstance);
        a.recycle();
 
        if (debugEnabled)
        {
        	Log.d("VenChart", "Auto save instance: " + autoSaveInstance);
        }
    }
	
	/**
	 * Builds the config first, because the default axes are created against this view.
	 */
	private void init(Context context)
	{
		style = ChartConfig.create(context);
		
		// Domyślne osie
		bottomAxes.add(new HorizontalAxis(this, true, "", Axis.AxisPosition.Bottom));
		leftAxes.add(new VerticalAxis(this, false, "", Axis.AxisPosition.Left));
	}
	
	/**
	 * Lays out the interactive legend entries left to right, wrapping to a new row when an entry
	 * would pass maxX, and stores each entry's hit box in bounds. Row height comes from the
	 * measured text plus 6, each box is text width plus 12, and boxes are 6 apart. Example with
	 * x=50 and maxX=300: widths 100 and 120 give boxes 50..162 and 168..300, since 168+132 is not
	 * greater than 300. Returns the bottom of the last row. Non-interactive items keep their old
	 * bounds.
	 */
	private int layoutLegend(int x, int y, int maxX)
	{
		Paint paint = new Paint();
		paint.setTextSize(style.titleTextSize);
		
		Rect nameSize = new Rect();
		paint.getTextBounds("ŹWj", 0, 3, nameSize);
		int nameHeight = nameSize.height() + 6;

		int startX = x;
		
		int offsetX = x;
		
		for(int i = 0; i < legendItems.size(); i++)
		{
			if (legendItems.get(i).interactive)
			{
			
				if (offsetX + paint.measureText(legendItems.get(i).getFullName()) + 12 > maxX)
				{
					y += nameHeight + 6;
					offsetX = startX;
				}
				
				// Kliklany obszar podpisu serii
				legendItems.get(i).bounds = new RectF(offsetX, y, offsetX + paint.measureText(legendItems.get(i).getFullName()) + 12, y + nameHeight);
				
				offsetX += paint.measureText(legendItems.get(i).getFullName()) + 12 + 6;
		
			}		
		}
		
		return y + nameHeight;
	}


	/**
	 * Returns false for every event, so in Disable mode the view consumes no touches.
	 */
	private boolean handleDisabledTouch(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();

		return false;
	}

	/**
	 * Draws each reference line across the plot width at its value's pixel on its left axis.
	 * Values outside the axis min..max, inclusive, are skipped. The text size comes from
	 * style.offsetX.
	 */
	private void drawHorizontalLines(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setTextSize(style.offsetX);
		
		// Linie poziome
		for(int i = 0; i < horizontalLines.size(); i++)
		{
			paint.setColor(horizontalLines.get(i).color);
			paint.setStrokeWidth(horizontalLines.get(i).strokeWidth);
			
			// Jeżeli wartość linii jest w zakresie
			if (horizontalLines.get(i).value >= leftAxes.get(horizontalLines.get(i).axisIndex).getMin()
					&& horizontalLines.get(i).value <= leftAxes.get(horizontalLines.get(i).axisIndex).getMax())
			{
				paint.setStyle(Style.STROKE);
				canvas.drawLine(chartRect.left, leftAxes.get(horizontalLines.get(i).axisIndex).valueToPixel(horizontalLines.get(i).value), chartRect.right, leftAxes.get(horizontalLines.get(i).axisIndex).valueToPixel(horizontalLines.get(i).value), paint);
				
				if (horizontalLines.get(i).showLabel)
				{
					paint.setStyle(Style.FILL);
					
					// The label sits 3 px above the line, either 5 px in from the left edge or
					// right-aligned to the plot edge.
					canvas.drawText(horizontalLines.get(i).label, (horizontalLines.get(i).labelOnLeft ? chartRect.left + 5 : chartRect.right - (int)paint.measureText(horizontalLines.get(i).label)), leftAxes.get(horizontalLines.get(i).axisIndex).valueToPixel(horizontalLines.get(i).value) - 3, paint);
				}
			}
		}
	}

	/**
	 * Paints a filled, outlined box for each interactive entry using the bounds set by
	 * layoutLegend, so it must follow that layout in the same render. Both run only when
	 * style.animated is set.
	 */
	private void drawLegend(Canvas canvas)
	{
		if (legendItems.size() == 0)
		{
			return;
		}
		
		Paint paint = new Paint();
		
		// Jeżeli zdefiniowano czcionkę dla opisów
		if (style.titleTypeface != null)
		{
			paint.setTypeface(style.titleTypeface);
		}
		
		paint.setTextSize(style.titleTextSize);
		
		
		for (ChartSeries item: legendItems)
		{
			if (item.interactive)
			{					
				paint.setStrokeWidth(1.0f);
				paint.setColor(style.titleColor);
				paint.setAntiAlias(false);
				paint.setStyle(Style.FILL);
				canvas.drawRect(item.bounds, paint);
				
				paint.setStyle(Style.STROKE);
				paint.setColor(style.titleColor);
				canvas.drawRect(item.bounds, paint);
								
				paint.setAntiAlias(true);
				
				paint.setStyle(Style.FILL);
				paint.setColor(0xFF141414);
				// Centres the label horizontally inside its box.
				float firstOffsetX = item.bounds.left + (item.bounds.width() - paint.measureText(item.getFullName())) / 2;					
				
				// Cień
				if (item.clipToChart)
				{
					canvas.drawText(item.getFullName(), firstOffsetX, item.bounds.bottom - paint.descent() - 3, paint);				
					paint.setColor(item.getColor());
				}
				else
				{
					// A hidden series keeps its RGB, but its alpha is ANDed with 0x20. For an
					// opaque color this leaves alpha 0x20, so the label is drawn faint.
					paint.setColor(item.getColor() & 0x20FFFFFF);
				}
				
				canvas.drawText(item.getFullName(), firstOffsetX, item.bounds.bottom - paint.descent() - 2, paint);				

			}
		}
	}
	
	
	/**
	 * Draws each vertical reference line from the plot top to bottom at its value's pixel on its
	 * bottom axis. Out-of-range values are logged instead of drawn.
	 */
	private void drawVerticalLines(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setTextSize(style.offsetY);
		
		// Linie pionowe
		for(int i = 0; i < verticalLines.size(); i++)
		{
			paint.setColor(verticalLines.get(i).color);
			paint.setStrokeWidth(verticalLines.get(i).strokeWidth);
			

			if (verticalLines.get(i).value >= bottomAxes.get(verticalLines.get(i).axisIndex).getMin()
					&& verticalLines.get(i).value <= bottomAxes.get(verticalLines.get(i).axisIndex).getMax())
			{
				paint.setStyle(Style.STROKE);
				canvas.drawLine(bottomAxes.get(verticalLines.get(i).axisIndex).valueToPixel(verticalLines.get(i).value), chartRect.top, bottomAxes.get(verticalLines.get(i).axisIndex).valueToPixel(verticalLines.get(i).value), chartRect.bottom, paint);
				
				if (verticalLines.get(i).showLabel)
				{
					paint.setStyle(Style.FILL);
					// The label is anchored 6 px left of the line and 10 px above the plot bottom.
					// It is rotated -90 degrees around that point so the text reads upward along
					// the line. save and restore keep the rotation from affecting later drawing.
					PointF point = new PointF(bottomAxes.get(verticalLines.get(i).axisIndex).valueToPixel(verticalLines.get(i).value)
							- 6, chartRect.bottom - 10);
					canvas.save();
					canvas.rotate(-90, point.x, point.y);
					canvas.drawText(verticalLines.get(i).label, point.x, point.y, paint);
					canvas.restore();
				}
			}
			else
			{
				Log.d("Chart", "Linia poza zakresem. Wartość: " + verticalLines.get(i).value + ", Min: " + bottomAxes.get(verticalLines.get(i).axisIndex).getMin() + ", Max: " + bottomAxes.get(verticalLines.get(i).axisIndex).getMax());
			}
		}
	}

	/**
	 * Only logs the event and returns false, so nothing is consumed in Info mode.
	 */
	private boolean handleInfoTouch(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		
		Log.d("CHART", "event = " + event);
		
		return false;
	}
	

	/**
	 * A selection must be wider and taller than this many pixels to count as a zoom. Both the
	 * onDraw preview and ACTION_UP use this threshold.
	 */
	private int minZoomPixels = 20;
	
	
	/**
	 * Chooses the handler in onTouchEvent and the overlay in onDraw.
	 */
	public TouchMode touchMode = TouchMode.SingleTouch;
	
	public String groupName = "";



	public boolean autoSaveInstance = true;
	
	/**
	 * Holds different points depending on the gesture. For a pan, left and top hold the last
	 * finger position. For a selection, left and top are the anchor and right and bottom follow
	 * the finger. For a pinch, it spans the two pointers. It is null between gestures.
	 */
	private RectF touchRect = null;
	private boolean useCachedMove = false;

	/**
	 * The action is masked so pointer-index bits are ignored and ACTION_POINTER_DOWN is
	 * recognised. With one finger down, a press on a legend box toggles that series, two presses
	 * within 500 ms reset the zoom, and any other press starts a pan. When a second finger lands,
	 * a pinch zoom starts.
	 */
	private boolean handleMultiTouch(MotionEvent event)
	{
		final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_DOWN:
        	
        	
    		if (event.getPointerCount() == 1)
    		{
	        	// Sprawdzenie czy naciśnięto przycisk
	        	for (ChartSeries item: legendItems)
	    		{
	        		if ( item != null && item.bounds != null && item != null 
	        				&& item.bounds != null && item.bounds.contains(event.getX(), event.getY()))
	    			{
	    				Log.d("Chart", "Click serie: " + item.name);
	    				item.clipToChart = !item.clipToChart;
	    				touchState = TouchState.None;
	    				redraw();
	    				return true;
	    			}
	    		}

				// Wykrywanie podwójnego naciśnięcia
				if (Calendar.getInstance().getTimeInMillis() - lastClickTime < 500)
				{
					touchState = TouchState.None;
					handleLongClick(event.getX(), event.getY());
					return true;
				}
				
				lastClickTime = Calendar.getInstance().getTimeInMillis();

				touchState = TouchState.Move;
				touchRect = new RectF(event.getX(), event.getY(), event.getX(), event.getY());
				return true;		
			
	
			}
    		// Powiększanie dwoma palcami
    		if (event.getPointerCount() == 2)
    		{
    			touchState = TouchState.Zoom;
        		touchRect = new RectF(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				return true;		

    		}
			return super.onTouchEvent(event);
            
        // The pan shifts every bottom axis by the value difference between the previous and
        // current finger x, so the data under the finger follows it. Example: range 0..100, finger
        // moves from value 40 to value 30: the shift is +10 and the range becomes 10..110. Left
        // axes are shifted the same way using y.
        case MotionEvent.ACTION_MOVE:
        	
        	// Gest palcem - przewijanie
    		if (event.getPointerCount() == 1 && touchRect != null && touchState == TouchState.Move)
    		{					
    			for (Axis axis: bottomAxes)
    			{
					double leftOld = axis.pixelToValue(touchRect.left);
					double newLeft = axis.pixelToValue(event.getX());
					
					double oldDelta = axis.getMin();
					axis.pushRange(oldDelta + (leftOld - newLeft), axis.getMax() + (leftOld - newLeft));						
				}
				for (Axis axis: leftAxes)
				{
					double leftOld = axis.pixelToValue(touchRect.top);
					double newLeft = axis.pixelToValue(event.getY());
					
					double oldDelta = axis.getMin();
					axis.pushRange(oldDelta + (leftOld - newLeft), axis.getMax() + (leftOld - newLeft));						
				}
				
				// Moves the reference point so the next move event adds only its own increment.
				touchRect.left = event.getX();
				touchRect.top = event.getY();
				
	    		fastRedraw();
    			
    			return true;

    		}	
        	else if (event.getPointerCount() == 2 && touchRect != null && touchState == TouchState.Zoom)
    		{					
            	// The change in pointer spread is turned into a scale factor of 1 + (change - 1) /
            	// 100, so a spread of 21 px gives 1.2. Each axis range then shrinks around the
            	// pinch centre: with 0..100 and centre 50, left = 50 - 50/1.2 ≈ 8.33 and right ≈
            	// 91.67. A pinch gives a factor below 1, which widens the range.
            	float widthNew = Math.abs(event.getX(0) - event.getX(1));
            	float heightNew = Math.abs(event.getY(0) - event.getY(1));
            	
            	// Zmiany skali
            	float deltaX = widthNew - Math.abs(touchRect.width());
            	float deltaY = heightNew - Math.abs(touchRect.height());
            	
            	deltaX = 1 + (deltaX-1)/100.0f;
            	deltaY = 1 + (deltaY-1)/100.0f;
            	
            	Log.d("Chart", "Scale X: " + deltaX + ", Y: " + deltaY);

            	// Skips a zero factor, which would otherwise be used as a divisor.
            	if (deltaX != 0 && deltaY != 0)
            	{
					for (Axis axis: bottomAxes)
					{
						double left = axis.pixelToValue(touchRect.centerX());
						left = left - (left - axis.getMin()) / (double)deltaX;

						double right = axis.pixelToValue(touchRect.centerX());
						right = right + (axis.getMax() - right) / (double)deltaX;
						
						axis.clampRange(left, right);
					}
					for (Axis axis: leftAxes)
					{
						double left = axis.pixelToValue(touchRect.centerY());
						left = left - (left - axis.getMin()) / (double)deltaY;

						double right = axis.pixelToValue(touchRect.centerY());
						right = right + (axis.getMax() - right) / (double)deltaY;
						
						axis.clampRange(left, right);
					}
					
					this.fastRedraw();
            	}
				// Replaces the rectangle with the current pointers so the next factor is relative
				// to this event.
				touchRect = new RectF(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    			
    			return true;

    		}	
        	else
        	{
        		return super.onTouchEvent(event);

        	}
			
        case MotionEvent.ACTION_POINTER_UP:
        // Ends any gesture. A full-quality redraw replaces the fast renders drawn during it.
        case MotionEvent.ACTION_UP:
        	
        	touchRect = null;

    		if (touchState != TouchState.None)
    		{
    			touchState = TouchState.None;
    			redraw();
    		}
    		
			return true;		

    	default:
			return super.onTouchEvent(event);
        }		
	}

	// Akcja serii
	private void showSerieList(float x, float y)
	{
		if (!serieListEnabled)
		{
			return;
		}
	
		final Dialog dialog = new Dialog(getContext());
		dialog.setContentView(R.layout.serie_list_dialog);
		dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
		        dialog.dismiss();		
		        
		        redraw();
				
			}
		});
		dialog.setCanceledOnTouchOutside(true);
    	dialog.setTitle("Lista serii:");
		dialog.setCancelable(true);
		dialog.setOnDismissListener(new OnDismissListener()
		{
			
			@Override
			public void onDismiss(DialogInterface dialog)
			{
		        redraw();
			
			}
		});
				
		BaseAdapter adapter = new LegendAdapter(this);
		ListView serieList = (ListView)dialog.findViewById(R.id.serieList);

		serieList.setAdapter(adapter);
		
		adapter.notifyDataSetChanged();

	dialog.show();
	}
	

	/**
	 * Resets zoom through rescaleAxes; the coordinates are not used.
	 */
	private void handleLongClick(float x, float y)
	{
		rescaleAxes();

	}
	
	/**
	 * Returns the same Rect object that renderChart replaces and then shrinks, not a copy. After a
	 * render it describes that render's plot area.
	 */
	public Rect getChartRect()
	{
		return chartRect;
	}
	
	/**
	 * ORs hasViewRange across all axes. The non-short-circuit operator queries every axis. Returns
	 * false when no axis has a view range.
	 */
	public boolean hasAxisChanged()
	{
		boolean change = false;
		
		for (Axis axis: bottomAxes)
		{
			change = change | axis.hasViewRange();
		}
		for (Axis axis: leftAxes)
		{
			change = change | axis.hasViewRange();
		}
		
		return change;
	}
	
	/**
	 * Pans only the bottom axes with one finger; left axes are never changed in this mode. On
	 * press the parent is told not to intercept, so an enclosing scroll container does not take
	 * the horizontal drag.
	 */
	private boolean handleScrollTouch(MotionEvent event)
	{
		final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_DOWN:
    		if (event.getPointerCount() == 1)
    		{
			
				// Zablokowanie przechwytywania dotyku przez rodzica
				getParent().requestDisallowInterceptTouchEvent(true);
	
				touchState = TouchState.Move;
				touchRect = new RectF(event.getX(), event.getY(), event.getX(), event.getY());
				return true;		
	
			}
			return super.onTouchEvent(event);
            
        case MotionEvent.ACTION_MOVE:
    		if (event.getPointerCount() == 1 && touchRect != null && touchState == TouchState.Move)
    		{					
    			for (Axis axis: bottomAxes)
    			{
					double leftOld = axis.pixelToValue(touchRect.left);
					double newLeft = axis.pixelToValue(event.getX());
					
					// The window width is kept so that clamping moves the range without resizing
					// it.
					double w = (axis.getMax() - axis.getMin());
					

					double left = axis.getMin() + (leftOld - newLeft);
					double right = axis.getMax() + (leftOld - newLeft);
					
					// Keeps the shifted window inside minLimit..maxLimit. Example: limits 0..1000,
					// range 100..200, shift -150 gives -50..50, which is clamped to 0..100.
					if (left < axis.getMinLimit())
					{
						left = axis.getMinLimit();
						right = left + w;
					}
					if (right > axis.getMaxLimit())
					{
						right = axis.getMaxLimit();
						left = right - w;
					}
					
					// pushRange is skipped when either end is NaN.
					if (!Double.isNaN(left) && !Double.isNaN(right))
					{
						axis.pushRange(left, right);
					}
									
				}
				
				touchRect.left = event.getX();
				touchRect.top = event.getY();
				
	    		fastRedraw();
    			
    			return true;

    		}
        	else
        	{
        		return super.onTouchEvent(event);

        	}
			
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        	
        	// Interception is handed back to the parent only when the event reports no pointers.
        	if (event.getPointerCount() == 0)
		    {
		    	getParent().requestDisallowInterceptTouchEvent(false);
		    }
        	
        	touchRect = null;

    		if (touchState != TouchState.None)
    		{
    			touchState = TouchState.None;
    		}
    		// Always redraws at full quality on release, replacing the fast renders drawn during
    		// the pan.
    		redraw();

			return true;		

    	default:
			return super.onTouchEvent(event);
        }
	}
	
	
	/**
	 * Shared with onDraw to select the overlay. The single-touch handler sets it to null, not
	 * None, when a gesture ends, and onDraw then draws no overlay.
	 */
	private TouchState touchState = TouchState.None;
	
	/**
	 * Zdarzenia: Single Touch
	 */
	enum TouchState
	{
		None,
		Zoom,
		Move,
		LabelClick, LongClick, AxisBottomClick, AxisLeftClick
	}
	
	/**
	 * Tryb obsługi
	 */
	public enum TouchMode
	{
		Disable,
		SingleTouch,
		MultiTouch,
		Scroll,
		Info
	}

	/**
	 * Time of the last press, compared against 500 ms to detect a double tap in both single- and
	 * multi-touch modes.
	 */
	private long lastClickTime = 0;
	/**
	 * Each single-touch press creates a new Timer. It is cancelled when the finger moves more than
	 * 20 px, on release and on cancel.
	 */
	private Timer longClickTimer = null;
	public boolean serieListEnabled = true;
	
	
	/**
	 * Uses the unmasked action, so only first-pointer events reach the branches. Other actions,
	 * and moves that match no state, fall through to super. Press checks run in a fixed order:
	 * legend boxes first, because they can lie inside the plot, then the bottom panel, then the
	 * left panel, then a selection starting in the plot.
	 */
	private boolean handleSingleTouch(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            	// Sprawdzenie czy naciśnięto przycisk
            	for (ChartSeries item: legendItems)
        		{
            		if ( item != null && item.bounds != null && item != null 
            				&& item.bounds != null && item.bounds.contains(x, y))
        			{
        				Log.d("Chart", "Click serie: " + item.name);
        				item.clipToChart = !item.clipToChart;
        				redraw();
        				touchState = TouchState.LabelClick;
        				return true;
        			}
        		}
            	
            	// Jeżeli kliknięto w dolny panel
            	if (y > chartRect.bottom)
            	{
            		Log.d("Chart", "Axes click");
    				touchRect = new RectF();
    				touchRect.left = x; touchRect.top = y;
    				touchRect.right = x; touchRect.bottom = y;
        			touchState = TouchState.AxisBottomClick;
        			invalidate();
        			return true;        		
            	}
            	
            	// Jeżeli kliknięto w lewy panel
            	if (x < chartRect.left)
            	{
            		Log.d("Chart", "Axes left click");
    				touchRect = new RectF();
    				touchRect.left = x; touchRect.top = y;
    				touchRect.right = x; touchRect.bottom = y;
        			touchState = TouchState.AxisLeftClick;
        			invalidate();
        			return true;        		
            	}
            	
            	// Formatowanie wartości przy ograniczeniu wykresu
            	if (x < chartRect.left)
            	{
            		x = chartRect.left;
            	}
            	if (x > chartRect.right)
            	{
            		x = chartRect.right;
            	}
            	if (y < chartRect.top)
            	{
            		y = chartRect.top;
            	}
            	if (y > chartRect.bottom)
            	{
            		y = chartRect.bottom;
            	}

            	// Zaczynamy nowy rysunek
				touchRect = new RectF();
				touchRect.left = x; touchRect.top = y;
				touchRect.right = x; touchRect.bottom = y;

				// Schedules LongClickTask for one second after the press unless it is cancelled
				// first.
				longClickTimer = new Timer();
				longClickTimer.schedule(new LongClickTask(),1000);
				
				// Wykrywanie podwójnego naciśnięcia
				if (Calendar.getInstance().getTimeInMillis() - lastClickTime < 500)
				{
					touchState = TouchState.None;
					handleLongClick(event.getX(), event.getY());
					return true;
				}
				
				lastClickTime = Calendar.getInstance().getTimeInMillis();

    			// A normal press starts a selection rectangle for zooming.
    			touchState = TouchState.Zoom;
    			return true;
			} 
            // Ruch myszą LUB przesunięcie paluszkiem
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
            	// During a readout only one coordinate follows the finger, clamped to the plot.
            	// left and right stay equal, so the marker stays a single vertical line.
            	if (touchState == TouchState.AxisBottomClick)
            	{
            		// Formatowanie wartości przy ograniczeniu wykresu
	            	if (x < chartRect.left)
	            	{
	            		x = chartRect.left;
	            	}
	            	if (x > chartRect.right)
	            	{
	            		x = chartRect.right;
    				}
	            	touchRect.left = x;
	            	touchRect.right = x;
	            	invalidate();
	    			return true;
            	}   
            	else if (touchState == TouchState.AxisLeftClick)
            	{
            		// Formatowanie wartości przy ograniczeniu wykresu
	            	if (y < chartRect.top)
	            	{
	            		y = chartRect.top;
	            	}
	            	if (y > chartRect.bottom)
	            	{
	            		y = chartRect.bottom;
    				}
	            	touchRect.top = y;
	            	touchRect.bottom = y;
	            	invalidate();
	    			return true;
            	}           	
            	else if (touchRect != null)
            	{       		
            		// Formatowanie wartości przy ograniczeniu wykresu
	            	if (x < chartRect.left)
	            	{
	            		x = chartRect.left;
	            	}
	            	if (x > chartRect.right)
	            	{
	            		x = chartRect.right;
	            	}
	            	if (y < chartRect.top)
	            	{
	            		y = chartRect.top;
	            	}
	            	if (y > chartRect.bottom)
	            	{
	            		y = chartRect.bottom;
	            	}

	            	touchRect.right = x;
	            	touchRect.bottom = y;
	            	
	            	// Przesunięcie palca anuluje długie naciśnięcie
	            	if (longClickTimer != null && Math.max(Math.abs(touchRect.width()), Math.abs(touchRect.height())) > 20)
	            	{
						longClickTimer.cancel();
	            	}
	            	
	            	// Only invalidates, because the selection overlay is drawn by onDraw from
	            	// touchRect.
	            	switch (touchState)
					{
						case Zoom:
			        	{
			            	invalidate();
			    			return true;
						}
						case Move:
						{						
			            	invalidate();
			    			return true;
						}
						default:
					}

            	}
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
            {
            	if (longClickTimer != null)
            	{
            		longClickTimer.cancel();
            	}
				touchState = null;
				touchRect = null;
    			invalidate();
    			return true;
            }
            // Koniec kliknięcia - wykrywanie rysowanego prostokąta            
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
            	if (longClickTimer != null)
            	{
            		longClickTimer.cancel();            		
            	}
				if (touchState == TouchState.Move && touchRect != null)
				{
				}
            	else if (touchState == TouchState.Zoom && touchRect != null
            			&& Math.abs(touchRect.right-touchRect.left) > minZoomPixels
            			&& Math.abs(touchRect.top-touchRect.bottom) > minZoomPixels)
            	{
            		// Cofnięcie powiększenia
            		if (touchRect.right < touchRect.left)
            		{
    					for (Axis axis: bottomAxes) axis.popRange(false);
    					for (Axis axis: leftAxes) axis.popRange(false);
					}    				
    				else
    				{    
    					// Wykrycie w którą stronę był przesunięty zaznaczony obszar
    					if (touchRect.top > touchRect.bottom)
    					{
    						float t = touchRect.top;
    						touchRect.top = touchRect.bottom;
    						touchRect.bottom = t;
    					}


    					// Z pikseli na wartości osi
    					for (Axis axis: bottomAxes)
						{
							axis.pushRange(axis.pixelToValue(touchRect.left), axis.pixelToValue(touchRect.right));
						}
    					for (Axis axis: leftAxes)
						{
							axis.pushRange(axis.pixelToValue(touchRect.bottom), axis.pixelToValue(touchRect.top));
						}
					}
      				redraw();
            	}
            	else if ((touchState == TouchState.Zoom && touchRect != null)
            	           || touchState == TouchState.LabelClick 
            	           || touchState == TouchState.LongClick
            	           || touchState == TouchState.AxisBottomClick 
            	           || touchState == TouchState.AxisLeftClick)
            	{
            		// Nic nie rób
            	}
            	else
            	{
					showSerieList(event.getX(), event.getY());
            	}

				// Clears the gesture so onDraw draws no overlay.
				touchState = null;
				touchRect = null;
    			invalidate();
    			return true;
                
            }		
        return super.onTouchEvent(event);
    }
	
    public void setOnChartClickListener(OnChartClickListener listener)
    {
	}
    
    public void setOnChartDoubleClickListener(OnChartDoubleClickListener listener)
    {
	}
	
    public void setOnChartZoomChangeListener(OnChartZoomChangeListener listener)
    {
	}
	
    public void setOnSerieChangeListener(OnSerieChangeListener listener)
    {
	}
	
    public void setOnUpdateEvents(UpdateEventsListener listener)
    {
	}
	
    /**
     * Skipped in layout-editor preview. Copies the rendered bitmap to the screen, then draws touch
     * overlays with the shared paint field. Settings on that paint carry over between frames, so
     * each branch sets what it uses.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	 
    	if (isInEditMode())
    	{
    		return;
    	}
    	
    	if (chartBitmap == null)
    	{
    		return;
    	}
    	
    	canvas.drawBitmap(chartBitmap, 0.0f, 0.0f, null);
    	
    	// In Info mode the current touchRect is drawn as-is.
    	if (touchMode == TouchMode.Info && touchRect != null)
    	{
    		canvas.drawRect(touchRect, paint);
    	}
    	else if (touchMode == TouchMode.SingleTouch)
    	{


        	// Sterowanie
        	if (!useCachedMove || touchState != TouchState.Move)
        	{
        		canvas.drawBitmap(chartBitmap, 0.0f, 0.0f, null);
        	}
	    	
        	if (touchState == TouchState.Move && touchRect != null)
	    	{
	    	}
        	
    		// Informacja o zakresu zaznaczenia (podczas zoomu)
        	else if (touchState == TouchState.Zoom && touchRect != null && Math.abs(touchRect.width()) > minZoomPixels && Math.abs(touchRect.height()) > minZoomPixels)
	    	{

        		
        		paint.setTextSize(12.0f);
        		paint.setStrokeWidth(1);
        		paint.setStyle(Style.FILL);
            	// Red marks a right-to-left selection, which will undo a zoom. Green marks one
            	// that will zoom in.
            	if (touchRect.right < touchRect.left)
            	{
            		paint.setColor(0x40FF0000);
            	}
            	else
            	{
            		paint.setColor(0x4000FF00);
				}
        		canvas.drawRect(touchRect, paint);
        		
        		paint.setStyle(Style.STROKE);
        		// Setting the alpha to 0xFF gives an opaque guide line in the same hue. Guide
        		// lines are drawn through all four selection edges across the whole plot.
        		paint.setColor(paint.getColor() | 0xFF000000);
        		canvas.drawLine(chartRect.left, touchRect.top, chartRect.right, touchRect.top, paint);
        		canvas.drawLine(chartRect.left, touchRect.bottom, chartRect.right, touchRect.bottom, paint);
        		
        		canvas.drawLine(touchRect.left, chartRect.top, touchRect.left, chartRect.bottom, paint);
        		canvas.drawLine(touchRect.right, chartRect.top, touchRect.right, chartRect.bottom, paint);
        		
            	if (touchRect.right < touchRect.left)
            	{
            		paint.setColor(0x30FF0000);
            	}
            	else
            	{
                	paint.setColor(0x3000FF00);
				}
        		paint.setStyle(Style.FILL);
        		canvas.drawRect(touchRect, paint);

	    	}
        	
    		// Wartość osi lewej w miejscu dotyku
        	else if (touchState == TouchState.AxisLeftClick && touchRect != null)
	    	{
        		// Reads the first left axis value at the touch y and shows it with three decimals.
        		// top equals bottom here, so the marker is horizontal. The text is right-aligned 6
        		// px from the plot edge and 20 px above the marker.
        		double value = leftAxes.get(0).pixelToValue(touchRect.top);
	        	String text = "" + (new DecimalFormat("0.000")).format(value);
	        	paint.setStyle(Style.STROKE);
        		paint.setTextSize(getResources().getDimension(R.dimen.axisLabelTextSize));
        		paint.setStrokeWidth(2);
        		paint.setColor(Color.YELLOW);
        		canvas.drawLine(chartRect.left, touchRect.top, chartRect.right, touchRect.bottom,  paint);
        		paint.setStyle(Style.FILL);
        		paint.setColor(Color.WHITE);
	        	canvas.drawText(text, chartRect.right - paint.measureText(text) - 6, touchRect.top - 20, paint);

      	
	    	}
	   		// Wartość osi dolnej i punkty serii w miejscu dotyku
	       	else if (touchState == TouchState.AxisBottomClick && touchRect != null)
	   		{
	       		NumberFormat format = new DecimalFormat("0.000");
	       		
		       	// The bottom-axis value under the finger uses the axis's own formatting. Each
		       	// visible series with more than one point gets its nearest point marked, with a
		       	// leader line to a value bubble.
		       	String text = bottomAxes.get(0).formatDefault(bottomAxes.get(0).pixelToValue(touchRect.left));
		       	paint.setStyle(Style.STROKE);
		       	paint.setTextSize(getResources().getDimension(R.dimen.axisLabelTextSize));
		       	paint.setStrokeWidth(2);
		       	paint.setColor(Color.YELLOW);
		       	canvas.drawLine(touchRect.left, chartRect.top, touchRect.right, chartRect.bottom,  paint);
					
	        	paint.setStyle(Style.FILL);
		    	paint.setColor(style.lineColor);
		    	canvas.drawText(text, touchRect.left + 10, chartRect.top + 20, paint);

		    	paint.setStrokeWidth(1);
		    	for (ChartSeries series: legendItems)
		       	{
					if (series.clipToChart && series.getPointCount() > 1)
					{
						LegendPoint point = series.getNearestPoint(bottomAxes.get(series.xAxisIndex).pixelToValue(touchRect.left));
						if (point != null)
						{
							// Converts the nearest data point back to pixels using that series'
							// own axes.
							PointF p = new PointF(bottomAxes.get(series.xAxisIndex).valueToPixel(point.x), leftAxes.get(series.yAxisIndex).valueToPixel(point.y));
							
							PointF textPos = new PointF(p.x + 20, p.y - 20);
							Rect rect = new Rect();
							text = "" + format.format(point.y);
							// The bubble uses the series hue with its HSV value scaled to 30 %; a
							// value of 1.0 becomes 0.3. The text stays in the series color.
							float hsv[] = new float[3];
							Color.colorToHSV(series.getColor(), hsv);
							hsv[2] *= 0.30f;
							paint.setColor(Color.HSVToColor(hsv));
							paint.getTextBounds(text, 0, text.length(), rect);
							// Grows the text bounds by 5 px on each side and moves them to the
							// text position. The bounds are baseline-relative, so the bubble
							// surrounds the drawn text.
							rect.inset(-5, -5);
							rect.offset((int)textPos.x, (int)textPos.y);
							
							canvas.drawCircle(p.x, p.y, 5, paint);					
							canvas.drawLine(p.x, p.y, textPos.x, textPos.y,  paint);
					   		canvas.drawRoundRect(new RectF(rect), 5, 5, paint);		
							paint.setColor(series.getColor());
							canvas.drawText(text, textPos.x, textPos.y, paint);
						}
					}
		       	}

			}
		}
    	
	}
	
    
    /**
     * Ignores non-positive sizes, since a bitmap needs positive dimensions. Otherwise it allocates
     * an ARGB_8888 bitmap matching the view and renders it at full quality. The old bitmap
     * reference is dropped before the new one is allocated.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        if (h <= 0 || w <= 0)
        {
        	return;
        }
        
        chartBitmap = null;
        System.gc();
        
        chartBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        
        if (debugEnabled)
        {
        	Log.d("VenChart", "onSizeChanged: WxH: " + w + " x " + h);
        }

    	
    	renderChart(chartBitmap, false);
    }
    

	/**
	 * Plot area in bitmap pixels. It is replaced and shrunk on each render and read by the touch
	 * handlers and onDraw.
	 */
	private Rect chartRect = new Rect();

	/**
	 * Each TouchMode is routed to its own handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (touchMode)
		{
			case Disable:
				return handleDisabledTouch(event);
			case Info:
				return handleInfoTouch(event);
			case MultiTouch:
				return handleMultiTouch(event);
			case SingleTouch:
				return handleSingleTouch(event);
			case Scroll:
				return handleScrollTouch(event);
			default:
				return super.onTouchEvent(event);

		}
	}
	    
	/**
	 * Renders with fastDraw set, which is passed to every series' draw. Pan and pinch use it on
	 * every move event.
	 */
	public void fastRedraw()
	{
		long time = SystemClock.elapsedRealtime();
		
    	renderChart(chartBitmap, true);
   
    	if (logTiming)
    	{
    		Log.d("VenChart", "Czas rysowania wykresu [tryb szybki]: " +  (SystemClock.elapsedRealtime() - time) / 1000.0f + " sek )");
    	}
    	
    	// invalidate is posted to the handler so redraw can be called from any thread.
    	handler.post(new Runnable()
		{
			
			@Override
			public void run()
			{
		    	invalidate();			
			}
		});
	}
	
	/**
	 * Full-quality render followed by a posted invalidate.
	 */
	public void redraw()
	{
		long time = SystemClock.elapsedRealtime();
		
    	renderChart(chartBitmap, false);

    	if (logTiming)
    	{
    		Log.d("VenChart", "Czas rysowania wykresu [tryb normalny]: " +  (SystemClock.elapsedRealtime() - time) / 1000.0f + " sek )");
    	}
    	
    	handler.post(new Runnable()
		{
			
			@Override
			public void run()
			{
		    	invalidate();			
			}
		});
	}

	/**
	 * Odrysowywanie wykresu
	 */
	public void renderChart(Bitmap chartBitmap, boolean fastDraw)
	{
		try
		{
			// Rendering into the shared bitmap is serialized, so a caller on another thread
			// cannot render while the UI thread renders.
			synchronized (lock)
			{
				long chartTime = SystemClock.elapsedRealtime();

				if (logTiming)
				{
					Log.d("VenChart", "Początek odrysowywania wykresu.");
				}
		        // An invisible view is not rendered. The bitmap keeps its previous contents.
		        if (getVisibility() != VISIBLE)
		        {
		            return;
		        }
		        
				if (chartBitmap == null)
				{
					return;
				}
		        
		    	// Clears the whole bitmap to one color from the style so nothing from the previous
		    	// render remains.
		    	chartBitmap.eraseColor(style.marginLeft);
		    	
				final Canvas c = new Canvas(chartBitmap);
				chartRect = new Rect(
						style.marginTop + 1 + style.marginRight,
						style.marginTop + 1,
						chartBitmap.getWidth() - 1 - style.marginTop - style.marginBottom,
						chartBitmap.getHeight() - 1 - style.marginTop - style.padding);

				// Brak osi wykresu
		        if (bottomAxes.size() == 0 || leftAxes.size() == 0)
		        {
		            return;
		        }

		    	// Obliczenie granic
		        for (Axis axis: bottomAxes)
		        {
					axis.computeDataBounds();
		        }
		        for (Axis axis: leftAxes)
		        {
					axis.computeDataBounds();
		        }
				
		        // The legend spans only the horizontal space left after left- and right-positioned
		        // axes take their widths, measured against the current plot height. LeftRight axes
		        // are not counted here.
		        if (style.animated)
		        {
					int minX = chartRect.left;
					int maxX = chartRect.right;
					
					for (Axis axis: leftAxes)
					{
				        if (axis.position == AxisPosition.Left)
				        {
				        	minX += axis.measure(chartRect.height());
				        }
				        if (axis.position == AxisPosition.Right)
				        {
				        	maxX -= axis.measure(chartRect.height());
				        }
					}
					
					if (style.showLegend)
					{				
						layoutLegend(minX, chartRect.top, maxX);
					}
					else
					{
				        // When showLegend is false, the plot top is pushed below the legend rows
				        // plus 6 px.
				        chartRect.top += layoutLegend(minX, chartRect.top, maxX)+ 6;			        	
					}
		        }
		        
		        // Rozmieszczanie osi dla wykresu
		        for (Axis axis: bottomAxes)
		        {
		        	chartRect.bottom -= axis.measure(chartRect.width());
		        	axis.margins = new Rect(chartRect);
		        }
		        // Left axes take width from the left, right or both sides according to position.
		        // Each records the rectangle after its own reservation.
		        for (Axis axis: leftAxes)
		        {
		        	if (axis.position == AxisPosition.Left)
		        	{
		        		chartRect.left += axis.measure(chartRect.height());
			        	axis.margins = new Rect(chartRect);
		        	}
		        	else if (axis.position == AxisPosition.Right)
		        	{
		        		chartRect.right -= axis.measure(chartRect.height());
			        	axis.margins = new Rect(chartRect);
		        	}
		        	else if (axis.position == AxisPosition.LeftRight)
		        	{
		        		chartRect.left += axis.measure(chartRect.height());
		        		chartRect.right -= axis.measure(chartRect.height());
			        	axis.margins = new Rect(chartRect);
		        	}
		        }

		        Paint paint = new Paint();
                
		        // Kolor tła bazowy
		        paint.setStyle(Style.FILL);
                
				// Circle draws a radial gradient from the plot centre with a radius equal to the
				// plot width. LinearVetical draws a mirrored top-to-bottom gradient. None draws a
				// solid fill. Any other type keeps the default Paint color, black.
				switch (style.type)
				{
					case Circle:
						paint.setShader(new RadialGradient(chartRect.centerX(), chartRect.centerY(), chartRect.width(), style.axisColor, style.labelColor, Shader.TileMode.CLAMP));
						break;
					case LinearVetical:
						paint.setShader(new LinearGradient(chartRect.left, chartRect.top, chartRect.left, chartRect.bottom, style.axisColor, style.labelColor, Shader.TileMode.MIRROR));
						break;
					case None:
						paint.setColor(style.axisColor);
						break;
					default:
						break;
				}
				c.drawRect(chartRect, paint);
                				
				// Ramka
				paint.reset();
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(1.0f);
				paint.setColor(style.valueColor);
		
				c.drawRect(chartRect, paint);
		        
				// Keeps the full plot bottom for drawing the bottom axes and for clipping series
				// on stacked axes.
				int backup = chartRect.bottom;
		        // Stacks left axes with a nonzero length upward from the bottom. Each axis takes a
		        // band of its length, and start records the band's new bottom edge. Each series'
		        // labelSize then shrinks the plot further.
		        for (Axis axis: leftAxes)
		        {
					chartRect.bottom -= ((VerticalAxis)axis).length;
					((VerticalAxis)axis).start = chartRect.bottom;
		        }
				for (ChartSeries series: legendItems)
				{
					chartRect.bottom -= series.labelSize;
				}
		        
		        
				// Rysowanie osi
				for (Axis axis: bottomAxes)
				{
					// Bottom axes are drawn down to the saved bottom, not the stacked one.
					axis.draw(c, new Rect(chartRect.left, chartRect.top, chartRect.right, backup));
				}			
				for (Axis axis: leftAxes)
				{
					axis.draw(c, chartRect);
				}
				
				
				
				if (logTiming)
				{
					Log.d("VenChart", "Czas przygotowania wykresu: " +  (SystemClock.elapsedRealtime() - chartTime) / 1000.0f + " sek.");
				}
				
				if (legendItems.size() > 0)
				{
					// Wykres danych
					for (ChartSeries series: legendItems)
					{
						// Attaches each series to this view on every render before it draws.
						series.setChart(this);
						// Only visible series with more than one point are drawn.
						if (series.clipToChart && series.getPointCount() > 1)
						{
							long serieTime = SystemClock.elapsedRealtime();
				        	c.save();
							
							// Obszar rysowanego jeżeli wykres normalny 
							if (leftAxes.get(series.yAxisIndex).length > 0)
				        	{
								c.clipRect(chartRect.left + 1, chartRect.top + 1, chartRect.right - 1, backup - 1);				        	
				        	}
							else if (series.clipToChart)
							{						
								c.clipRect(chartRect.left + 1, chartRect.top + 1, chartRect.right - 1, chartRect.bottom - 1);				        	
							}
							series.draw(c, fastDraw);
							c.restore();

							if (logTiming)
							{
								Log.d("VenChart", "Czas rysowania serii (S: " + fastDraw + "): " + series.name + ": " +  (SystemClock.elapsedRealtime() - serieTime) / 1000.0f + " sek.");
							}
						}
			        }
				}
		        
		        if (style.animated)
				{
					drawLegend(c);
				}
				
				// Reference lines are drawn last, on top of the series and the legend.
				drawHorizontalLines(c);
				drawVerticalLines(c);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("VenChart", "Błąd podczas rysowania wykresu !");
		} 		
	}


	/**
	 * Fires one second after a single-touch press that is still held. The LongClick state makes
	 * the following release do nothing further, and the zoom is reset.
	 */
	class LongClickTask extends TimerTask
	{
		@Override
		public void run()
		{
			// This runs on the Timer thread; the work is posted to the UI thread through the
			// handler, so touchState and the axis ranges change in the UI thread's order.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					touchState = TouchState.LongClick;
					rescaleAxes();
				}
			});
		}
	}

	private TimerTask longClickTask = null;
	/**
	 * Created during construction, so it posts to the looper of the thread that builds the view.
	 */
	private Handler handler = new Handler();
	/**
	 * Overlay paint reused by onDraw across frames.
	 */
	private Paint paint = new Paint();

	/**
	 * Resets the view ranges when any axis has one. Each axis pops with the flag true, whereas
	 * undoing a single selection passes false. It then redraws. Nothing happens when no axis has a
	 * view range. Double taps and long presses call this.
	 */
	public void rescaleAxes()
	{
    	// Cofnięcie stanu dla osi
    	if (hasAxisChanged())
    	{
			for (Axis axis: bottomAxes)
			{
				axis.popRange(true);                		
			}
			for (Axis axis: leftAxes)
			{
				axis.popRange(true);                		
			}
			redraw();
    	} 
	}


	
	public interface OnChartClickListener
	{
	}

	public interface OnChartDoubleClickListener
	{
	}

	public interface OnSerieChangeListener
	{		
	}

	public interface OnChartZoomChangeListener
	{
	}

	
}
