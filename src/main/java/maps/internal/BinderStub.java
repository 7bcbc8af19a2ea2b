/*
 * Base for service-side binder objects. The constructor registers the object as its own local
 * interface. onTransact hands system codes to Binder, checks the interface token on call codes,
 * and passes what remains to the subclass's dispatchTransaction.
 */
package maps.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 0xFFFFFF are system transactions; the rest must carry this interface's token
        boolean callCode = code <= IBinder.LAST_CALL_TRANSACTION;
        // A system code that Binder handles ends here; a system code it does not handle still
        // reaches dispatchTransaction, without a token check.
        if(!callCode ? super.onTransact(code, data, reply, flags) : false) {
            return true;
        }
        if(callCode) {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, data, reply, flags);
    }

    protected BinderStub(String descriptor) {
        // Lets queryLocalInterface return this object for the given descriptor, so callers in the
        // same process skip the proxy.
        attachInterface(this, descriptor);
    }

    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);
}
