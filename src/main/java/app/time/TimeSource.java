package app.time;

/**
 * Abstracts a clock that gives two readings, elapsed realtime and wall time, each as a long.
 */
public interface TimeSource {
	long elapsedRealtime();

	long wallTimeMicros();
}
