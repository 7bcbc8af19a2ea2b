package maps.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of the interface. Attaching itself under the descriptor lets queryLocalInterface
 * hand this object straight to in-process callers.
 */
public abstract class BinderStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes above 0xFFFFFF are system transactions; the rest must carry this interface's token
        boolean z = i <= IBinder.LAST_CALL_TRANSACTION;
        // Binder handles system codes first. Only codes it declines reach dispatchTransaction, and
        // they skip the token check.
        if(!z ? super.onTransact(i, parcel, parcel2, i2) : false) {
            return true;
        }
        if(z) {
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(i, parcel, parcel2, i2);
    }

    protected BinderStub(String str) {
        attachInterface(this, str);
    }

    /**
     * Returning false reports the code as unknown to the caller.
     */
    protected abstract boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2);
}
