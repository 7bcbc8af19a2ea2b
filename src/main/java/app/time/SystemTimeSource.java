/*
 * Implements TimeSource with the device clocks: wall time from System.currentTimeMillis, scaled to
 * microseconds, and time since boot from SystemClock.
 */
package app.time;

import android.os.SystemClock;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class SystemTimeSource implements TimeSource {
	public static final Companion Companion = new Companion(null);

	@Override
	public long wallTimeMicros() {
		// Precision stays at milliseconds; 1,500 ms becomes 1,500,000.
		return System.currentTimeMillis() * 1000;
	}

	// Elapsed realtime converted from milliseconds into a packed duration value.
	@Override
	public long elapsedRealtime() {
		Duration.Companion companion = Duration.Companion;
		// SystemClock.elapsedRealtime also counts time the device spent in deep sleep.
		return DurationKt.toDuration(SystemClock.elapsedRealtime(), DurationUnit.MILLISECONDS);
	}

	public static final class Companion {
		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		private Companion() {
		}
	}
}
