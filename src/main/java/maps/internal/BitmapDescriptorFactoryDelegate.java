package maps.internal;

import android.os.IInterface;
import android.os.RemoteException;

import dynamic.ObjectWrapper;

public interface BitmapDescriptorFactoryDelegate extends IInterface {
    /**
     * The int is sent unchanged, and the result comes back as a wrapped binder.
     */
    ObjectWrapper getBitmapDescriptor(int i) throws RemoteException;
}
