/*
 * Binder interface for a remote map marker: reading and setting its position, reading its z-index
 * and comparing it with another marker.
 */
package maps.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface MarkerDelegate extends IInterface {
    boolean isSameMarker(MarkerDelegate markerDelegate) throws RemoteException;

    LatLng getPosition() throws RemoteException;

    int getZIndex() throws RemoteException;

    void setPosition(LatLng latLng) throws RemoteException;
}
