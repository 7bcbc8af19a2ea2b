/*
 * Holds DeviceInfo channels both in insertion order and indexed by their number, so they can be
 * reached by position or by id, and carries them between Android components as a parcel. Only the
 * ordered list is written; on reading, each item is added again, which rebuilds the id index.
 */
package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.teldevio.android.app.api.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelList implements Parcelable {
    private ArrayList channels = new ArrayList();
    private HashMap channelsById = new HashMap();

    /**
     * Both collections are updated together; a second device with the same number replaces the
     * first in the id index, but both stay in the list and size counts both.
     */
    public void add(DeviceInfo dev) {
        channels.add(dev);
        channelsById.put(dev.number, dev);
    }

    public void clear() {
        channels.clear();
        channelsById.clear();
    }

    public DeviceInfo getByIndex(int i) {
        return (DeviceInfo) channels.get(i);
    }

    /**
     * The int argument is boxed as the map key; the result is null when no device was added under
     * it.
     */
    public DeviceInfo getById(int i) {
        return (DeviceInfo) channelsById.get(i);
    }

    public int describeContents() {
        return 0;
    }

    public int size() {
        return channels.size();
    }

    public void writeToParcel(Parcel parcel, int i) {
        DeviceInfo[] arr = new DeviceInfo[channels.size()];
        parcel.writeParcelableArray((DeviceInfo[])channels.toArray(arr), i);
    }

    public static final Creator<ChannelList> CREATOR = new Creator<ChannelList>() {
        @Override
        public ChannelList createFromParcel(Parcel parcel) {
            ChannelList l = new ChannelList();
            // DeviceInfo's class loader is needed to rebuild the items written by writeToParcel.
            Parcelable[] p = parcel.readParcelableArray(DeviceInfo.class.getClassLoader());
            for(int i=0;i<p.length;i++) {
                l.add((DeviceInfo)p[i]);
            }

            return l;
        }

        @Override
        public ChannelList[] newArray(int i) {
            return new ChannelList[i];
        }
    };
}
