/*
 * Client side of the bitmap-descriptor factory interface: its single call writes the int argument,
 * sends transaction code 1 and unwraps the returned binder as an IObjectWrapper.
 */
package maps.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class BitmapDescriptorFactoryDelegateProxy extends BinderProxy implements BitmapDescriptorFactoryDelegate {
    BitmapDescriptorFactoryDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper getBitmapDescriptor(int i) throws RemoteException {
        Parcel newRequest = newRequest();
        newRequest.writeInt(i);
        Parcel transactAndRead = transactAndRead(1, newRequest);
        // The reply is recycled only after the binder has been read out of it.
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(transactAndRead.readStrongBinder());
        transactAndRead.recycle();
        return wrapper;
    }
}
