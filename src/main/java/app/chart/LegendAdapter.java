/*
 * Backs the chart's legend list: each row binds one series from the chart's legendItems to a
 * colour swatch and a checkbox. Tapping the swatch opens a colour picker whose choice is written
 * back to the series and the swatch; toggling the checkbox sets the series' clipToChart flag. Both
 * views carry the series in their tag, so on recycled rows the listeners act on whichever series
 * was bound last.
 */
package app.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.wundasmart.app.R;
import pl.dorbezo.android.chart.VenChart;
import pl.dorbezo.android.colorpicker.ColorPickerDialog;

public class LegendAdapter extends BaseAdapter
{
	private VenChart chart;
	private LayoutInflater inflater;
	/**
	 * Shared by every row: it finds its series through the checkbox tag instead of capturing one,
	 * so one instance serves all recycled views.
	 */
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			ChartSeries serie = (ChartSeries)((CheckBox)buttonView).getTag();
			serie.clipToChart = isChecked;
		}
	};
	
	public LegendAdapter(VenChart chart_param)
	{
		chart = chart_param;
		inflater = LayoutInflater.from(chart_param.getContext());
	}
	
	@Override
	public int getCount()
	{
		return chart.legendItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return chart.legendItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are plain positions, so they do not stay stable if legendItems changes.
		return position;
	}

	@Override
	public View getView(int position, View convert_view, ViewGroup parent)
	{
		if (null == convert_view)
        	convert_view = inflater.inflate(R.layout.legend_item, null);

        TextView label = (TextView)convert_view.findViewById(R.id.legendColor);
        CheckBox checkbox = (CheckBox)convert_view.findViewById(R.id.legendCheckbox);
        final ChartSeries serie = (ChartSeries)getItem(position);
        label.setTag(serie);
		label.setBackgroundColor(serie.color);
		label.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final ChartSeries serie = (ChartSeries)v.getTag();
				ColorPickerDialog dialog = new ColorPickerDialog(chart.getContext(), serie.color,
					new ColorPickerDialog.OnColorSelectedListener()
					{
						@Override
						public void onColorSelected(int color)
						{
							serie.color = color;
							v.setBackgroundColor(color);
						}
					});

				dialog.setTitle(((ChartSeries)v.getTag()).name);
				dialog.show();
			}
		});
		
		checkbox.setText(serie.name);
		// The tag is set before setChecked because a recycled checkbox still has the shared
		// listener attached, and setChecked fires it against whatever series the tag names.
		checkbox.setTag(serie);
		checkbox.setChecked(serie.clipToChart);
		checkbox.setOnCheckedChangeListener(checkedListener);
		
		return convert_view;
	}
}
