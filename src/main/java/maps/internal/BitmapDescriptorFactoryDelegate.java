/*
 * Binder interface with one remote call, which returns an object wrapper for an integer argument.
 */
package maps.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface BitmapDescriptorFactoryDelegate extends IInterface {
    IObjectWrapper getBitmapDescriptor(int i) throws RemoteException;
}
