package app.dimen;

import android.content.res.Resources;

/**
 * Base of DimenUtil: converts dp values to pixels with the display density.
 */
public abstract class DimenBase {

	public static int convert(float value) {
		// Uses the system density and truncates: 1.5 dp at density 1.5 gives 2 px.
		return (int) (value * Resources.getSystem().getDisplayMetrics().density);
	}

}
