/*
 * Service-side base for the bitmap-descriptor factory interface; asInterface chooses between a
 * local object and a proxy.
 */
package maps.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryDelegateStub extends BinderStub implements BitmapDescriptorFactoryDelegate {
    /**
     * Returns null for a null binder, the object itself when it lives in this process and
     * implements the interface, and otherwise a new proxy around the binder.
     */
    public static BitmapDescriptorFactoryDelegate asInterface(IBinder iBinder) {
        if(iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        if(queryLocalInterface instanceof BitmapDescriptorFactoryDelegate) {
            return (BitmapDescriptorFactoryDelegate) queryLocalInterface;
        }
        return new BitmapDescriptorFactoryDelegateProxy(iBinder);
    }

    protected BitmapDescriptorFactoryDelegateStub() {
        super(null);
    }
}
