/*
 * Resolves colors and color state lists from theme attributes through MaterialAttributes, and
 * combines colors with androidx ColorUtils. Resolution goes through resolveTypedValue or
 * resolveColorStateList, which prefer a resource reference and otherwise use the TypedValue's raw
 * data. The variants that take a fallback return it when the attribute is absent, while
 * resolveColor and getViewColor use the throwing lookup.
 */
package theme.colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.resources.MaterialAttributes;

public abstract class ThemeColors {
    public static int withAlpha(int color, int alpha) {
        // Scales the existing alpha rather than replacing it: alpha 128 on a color with alpha 255
        // gives 128, and on a color with alpha 128 gives 64.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alpha) / 255);
    }

    public static int getThemeColor(Context context, int themeAttrId, int fallbackColor) {
        TypedValue a = MaterialAttributes.resolve(context, themeAttrId);
        return a != null ? resolveTypedValue(context, a) : fallbackColor;
    }

    public static int resolveColor(Context context, int themeAttrId, String attrName) {
        TypedValue a = MaterialAttributes.resolveTypedValueOrThrow(context, themeAttrId, attrName);
        return resolveTypedValue(context, a);
    }

    public static int getViewColor(View view, int themeAttrId) {
        TypedValue a = MaterialAttributes.resolveTypedValueOrThrow(view, themeAttrId);
        return resolveTypedValue(view.getContext(), a);
    }

    public static int getViewColorOrDefault(View view, int attrId, int color) {
        Context ctx = view.getContext();
        return getThemeColor(ctx, attrId, color);
    }

    public static ColorStateList getThemeColorStateList(Context context, int themeAttrId, ColorStateList fallbackColor) {
        ColorStateList resolveColorStateList;
        TypedValue a = MaterialAttributes.resolve(context, themeAttrId);
        if(a != null) {
            resolveColorStateList = resolveColorStateList(context, a);
        } else {
            resolveColorStateList = null;
        }
        // The fallback covers a missing attribute; resolveColorStateList always builds a list when
        // the attribute is found.
        return resolveColorStateList != null ? resolveColorStateList : fallbackColor;
    }


    public static ColorStateList getColorStateList(Context context, int attrId) {
        TypedValue a = MaterialAttributes.resolve(context, attrId);
        if(a == null) {
            return null;
        }
        // Unlike getThemeColorStateList, a TypedValue with neither a resource id nor nonzero data
        // yields null here instead of a list of color 0.
        if(a.resourceId != 0) {
            return androidx.core.content.ContextCompat.getColorStateList(context, a.resourceId);
        }
        if(a.data != 0) {
            return ColorStateList.valueOf(a.data);
        }
        return null;
    }

    public static boolean isLightColor(int i) {
        // Zero (fully transparent black) never counts as light; otherwise luminance above 0.5
        // counts as light, so white is light and mid grey 0x808080 is not.
        return i != 0 && androidx.core.graphics.ColorUtils.calculateLuminance(i) > 0.5d;
    }

    public static int compositeColors(int foreground, int background) {
        // ColorUtils takes the top color first, so the parameter named background is composited
        // over the one named foreground.
        return androidx.core.graphics.ColorUtils.compositeColors(background, foreground);
    }

    public static int blendColors(int color, int blendColor, float blendFactor) {
        // blendColor, with its alpha scaled by blendFactor, is laid over color: a factor of 0.5 on
        // an opaque blend color gives alpha 128 (127.5 rounded).
        return compositeColors(color, androidx.core.graphics.ColorUtils.setAlphaComponent(blendColor, Math.round(Color.alpha(blendColor) * blendFactor)));
    }

    public static int blendViewColors(View view, int themeAttrId1, int themeAttrId2, float blendFactor) {
        return blendColors(getViewColor(view, themeAttrId1), getViewColor(view, themeAttrId2), blendFactor);
    }

    private static int resolveTypedValue(Context context, TypedValue typedValue) {
        // A resource reference is looked up through ContextCompat; otherwise data is taken as the
        // literal color.
        if(typedValue.resourceId != 0) {
            return androidx.core.content.ContextCompat.getColor(context, typedValue.resourceId);
        }
        return typedValue.data;
    }

    private static ColorStateList resolveColorStateList(Context context, TypedValue typedValue) {
        if(typedValue.resourceId != 0) {
            return androidx.core.content.ContextCompat.getColorStateList(context, typedValue.resourceId);
        }
        return ColorStateList.valueOf(typedValue.data);
    }
}
