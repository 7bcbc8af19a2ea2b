package com.teldevio.android.app.rooms;

/**
 * Host of the quick switch level page (RoomQuickSwitchFragment): it gets the level tapped there,
 * 0 to 3, or -2 for a return to the schedule.
 */
public interface RoomQuickSwitchListener {
    void onTemperatureOverride(int level);
}
