package app.time;

import android.os.SystemClock;

import n9.g_2;

public final class SystemTimeSource implements TimeSource {
	public static final Companion Companion = new Companion(null);

	@Override
	public long wallTimeMicros() {
		// Only millisecond precision; multiplying by 1000 gives microseconds, so 5 ms becomes
		// 5000.
		return System.currentTimeMillis() * 1000;
	}

	// Elapsed realtime converted from milliseconds into a packed duration value.
	@Override
	public long elapsedRealtime() {
		x9.a_2.a_3 companion = x9.a_2.p;
		return x9.c_2.p(SystemClock.elapsedRealtime(), x9.d_2.MILLISECONDS);
	}

	public static final class Companion {
		public Companion(g_2 marker) {
			this();
		}

		private Companion() {
		}
	}
}
