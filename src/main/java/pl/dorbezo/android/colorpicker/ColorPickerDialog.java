/*
 * Hosts a hue wheel view and an intensity seek bar in one dialog and keeps them in step. Hue
 * touches reach onColorChanged through the view's listener, which recolors the seek bar and moves
 * its thumb, while user drags on the bar push intensity back into the view. Apply passes the
 * view's current color to the listener and dismisses, and cancel only dismisses. The view and
 * gradient fields are set in onCreate, so onColorChanged relies on it having run.
 */
package pl.dorbezo.android.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.wundasmart.app.R;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, ColorPickerView.OnColorChangedListener, View.OnClickListener {
    private ColorPickerView colorPickerView;
    private GradientDrawable intensityGradient;
    private SeekBar intensitySeekBar;
    private int initialColor;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    protected OnColorSelectedListener listener;

    public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
        super(context);
        this.initialColor = initialColor;
        this.listener = listener;
    }

    @Override
    public void onColorChanged(int color) {
        // The gradient runs black, full hue, white, matching getColor in the view, where intensity
        // below 100 darkens the color and above 100 fades it toward white.
        intensityGradient.setColors(new int[]{Color.BLACK, colorPickerView.getColorV(), Color.WHITE});
        intensitySeekBar.setProgressDrawable(intensityGradient);
        intensitySeekBar.requestLayout();
        // Just a dirty trick to update progress seekBar
        int intesity = colorPickerView.getIntesity();
        // These calls come with fromUser false, so onProgressChanged does not write them back into
        // the view.
        intensitySeekBar.setProgress(0);
        intensitySeekBar.setProgress(1);
        intensitySeekBar.setProgress(intesity);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cc_cancelButton)
            dismiss();

        if (view.getId() == R.id.cc_applyButton) {
            if (listener != null)
                listener.onColorSelected(colorPickerView.getColor());
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colorchooser_dialog);

        this.colorPickerView = (ColorPickerView) findViewById(R.id.cc_ColorPickerView);
        this.colorPickerView.listener = this;
        // setColor derives hue and intensity from the initial color, so the progress read below
        // already reflects it.
        this.colorPickerView.setColor(initialColor);

        this.intensitySeekBar = (SeekBar) findViewById(R.id.cc_IntensitySeekBar);
        this.intensitySeekBar.setOnSeekBarChangeListener(this);
        this.intensitySeekBar.setProgress(colorPickerView.getIntesity());

        this.intensityGradient =
                (GradientDrawable) (getContext().getResources().getDrawable(R.drawable.intensity_shape));
        this.intensityGradient.setColors(new int[]{Color.BLACK, colorPickerView.getColorV(), Color.WHITE});
        this.intensityGradient.setSize(200, 10);
        this.intensitySeekBar.setProgressDrawable(intensityGradient);
        this.intensitySeekBar.requestLayout();

        findViewById(R.id.cc_applyButton).setOnClickListener(this);
        findViewById(R.id.cc_cancelButton).setOnClickListener(this);

        // Runs the shared update once so the bar matches the initial color; the argument itself is
        // not read.
        onColorChanged(initialColor);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags are forwarded, so the programmatic setProgress calls in onColorChanged do not
        // feed back into the view.
        if (fromUser) {
            colorPickerView.setIntesity(progress);
            colorPickerView.refresh();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
