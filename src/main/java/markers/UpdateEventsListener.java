package markers;

/**
 * Listener for chart update events, taken by VenChart.setOnUpdateEvents; like VenChart's other
 * listeners it has no callbacks.
 */
public interface UpdateEventsListener {
}
