/*
 * Radio button that can tint its button with colors taken from the Material theme. The constructor
 * wraps the context with MaterialThemeOverlay and reads the buttonTint and useMaterialThemeColors
 * attributes. A buttonTint found in those attributes is applied at once. On attach, if theme
 * colors are requested and no tint list is set, it builds and caches a four-state tint list from
 * colorControlActivated, colorOnSurface and colorSurface. setUseMaterialThemeColors can switch the
 * tint on or off later.
 */
package app.ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialRadioButton extends AppCompatRadioButton {

    /**
     * Fallback style used when the theme's radioButtonStyle attribute does not supply one.
     */
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

    /**
     * Built lazily on the first theme-colors request and reused afterwards. It is not rebuilt if
     * the theme colors change.
     */
    private ColorStateList tintList;
    private boolean useThemeColors;

    /**
     * ColorStateList uses the first row matching the view's state. colors[i] in
     * getMaterialThemeColorsTintList must follow this row order: enabled+checked,
     * enabled+unchecked, disabled+checked, disabled+unchecked.
     */
    private static final int[][] stateList = {
            new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.radioButtonStyle);
    }
    public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        // Uses the wrapped context so attributes from the theme overlay resolve below.
        context = getContext();

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialRadioButton, defStyleAttr, defStyleRes);
        if (a.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, a, R.styleable.MaterialRadioButton_buttonTint));
        }
        this.useThemeColors = a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

            int[] colors = new int[stateList.length];

            // Each color is blended over the surface color. Enabled and checked uses the activated
            // color at full strength. Enabled and unchecked uses on-surface at 0.54. Both disabled
            // states use on-surface at 0.38.
            colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
            colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);

            tintList = new ColorStateList(stateList, colors);
        }
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An existing tint list, such as one from buttonTint, takes precedence, and theme colors
        // are applied only when none is set.
        if (useThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColors) {
        this.useThemeColors = useThemeColors;

        if (useThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Clearing removes any tint list, including one that came from buttonTint.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
