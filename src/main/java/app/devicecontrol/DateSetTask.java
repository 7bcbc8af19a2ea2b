/*
 * Writes the picked date to the device on its own thread. A positive slot id sets that slot's day
 * value; any other id (the menu passes -1) calls setDayStart with fixed arguments instead.
 */
package app.devicecontrol;

import java.util.Calendar;

class DateSetTask implements Runnable {
    DateSetTask(DateSetListener listener, Calendar calendar) {

        this.listener = listener;
        this.calendar = calendar;
    }

    final DateSetListener listener;
    final Calendar calendar;

    @Override
    public void run() {
        try {
            if (listener.slotId > 0)
                RfDevicesFragment.getApi(listener.fragment).setDayValue(listener.slotId, calendar);
            else
                RfDevicesFragment.getApi(listener.fragment).setDayStart(1, 70, calendar);
        } catch (Exception e) {
            // A failure only prints the stack trace, and nothing is shown to the user.
            e.printStackTrace();
        }
    }
}
