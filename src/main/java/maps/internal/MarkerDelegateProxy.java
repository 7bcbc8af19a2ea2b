/*
 * Client side of the marker interface. Each call starts a request through BinderProxy, writes its
 * arguments with ParcelCodec, sends a fixed transaction code (3, 4, 16 or 17) and decodes the
 * reply before recycling it. These codes must match the ones the remote service dispatches on.
 */
package maps.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public final class MarkerDelegateProxy extends BinderProxy implements MarkerDelegate {
    MarkerDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final void setPosition(LatLng latLng) throws RemoteException {
        Parcel newRequest = newRequest();
        ParcelCodec.writeParcelable(newRequest, latLng);
        // setPosition expects no result, so transactVoid recycles both parcels.
        transactVoid(3, newRequest);
    }

    @Override
    public final LatLng getPosition() throws RemoteException {
        Parcel transactAndRead = transactAndRead(4, newRequest());
        LatLng latLng = (LatLng) ParcelCodec.readParcelable(transactAndRead, LatLng.CREATOR);
        transactAndRead.recycle();
        return latLng;
    }

    @Override
    public final int getZIndex() throws RemoteException {
        // Code 17 returns a bare int that is read straight from the reply.
        Parcel transactAndRead = transactAndRead(17, newRequest());
        int readInt = transactAndRead.readInt();
        transactAndRead.recycle();
        return readInt;
    }

    @Override
    public final boolean isSameMarker(MarkerDelegate markerDelegate) throws RemoteException {
        Parcel newRequest = newRequest();
        // Passes the other marker as a binder reference rather than as copied data.
        ParcelCodec.writeStrongInterface(newRequest, markerDelegate);
        Parcel transactAndRead = transactAndRead(16, newRequest);
        boolean same = ParcelCodec.readBoolean(transactAndRead);
        transactAndRead.recycle();
        return same;
    }
}
