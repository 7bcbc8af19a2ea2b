/*
 * Creates WifiNetworkSpecifier builders through one static factory marked as requiring API 29,
 * with the NewApi lint warning suppressed inside it.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.annotation.RequiresApi;

public abstract class WifiSpecifiers {
	/**
	 * API level 29+
	 */
	@SuppressLint("NewApi")
	@RequiresApi(api = Build.VERSION_CODES.Q)
	public static WifiNetworkSpecifier.Builder createBuilder() {
		return new WifiNetworkSpecifier.Builder();
	}
}
