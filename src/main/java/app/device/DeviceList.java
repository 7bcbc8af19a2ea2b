/*
 * Keeps an ordered list of Register objects, reachable by position or by tid, and passes them
 * between Android components as a parcel. writeToParcel flattens the list to an array, and the
 * creator adds each element back in the same order.
 */
package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.teldevio.android.app.api.Register;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceList implements Parcelable, Serializable {
    private ArrayList devices = new ArrayList();

    public void add(Register r) {
        devices.add(r);
    }

    public Register get(int i) {
        return (Register) devices.get(i);
    }

    /**
     * Compares the argument with each register's tid using equals and returns the first match in
     * list order, or null when none match.
     */
    public Register findByName(String deviceTid) {
        // The raw list is cast to a typed one; add only ever puts Register objects into it.
        for (Register r : (ArrayList<Register>) devices) {
            if (r.tid.equals(deviceTid)) {
                return r;
            }
        }
        return null;
    }

    public int size() {
        return devices.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Register[] arr = new Register[devices.size()];
        parcel.writeParcelableArray((Register[])devices.toArray(arr), i);
    }

    public static final Parcelable.Creator<DeviceList> CREATOR= new Parcelable.Creator() {
        public DeviceList createFromParcel(Parcel in) {
            DeviceList list = new DeviceList();
            // Register's class loader is needed to recreate the elements, and the loop keeps the
            // written order.
            Parcelable[] p = in.readParcelableArray(Register.class.getClassLoader());
            for (int i=0;i<p.length; i++) {
                list.add((Register) p[i]);
            }
            return list;
        }

        public DeviceList[] newArray(int arraySize) {
            return new DeviceList[arraySize];
        }
    };
}
