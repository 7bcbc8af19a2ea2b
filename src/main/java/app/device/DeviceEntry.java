/*
 * Wraps a DeviceInfo with an index, flags and a level, all starting at zero.
 */
package app.device;

import com.teldevio.android.app.api.DeviceInfo;

public class DeviceEntry
    {
    public int index = 0;
    public int flags = 0;
    public float level = 0;
    public DeviceInfo device;

    public DeviceEntry (DeviceInfo d)
        {
        device = d;
        }
    }
