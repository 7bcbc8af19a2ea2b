/*
 * Wraps a no-argument function and casts its result to ViewModelStoreOwner; the cast throws
 * ClassCastException if the function returns any other type.
 */
package app.statistics;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class OwnerProducer extends Lambda implements Function0 {
    final Function0 owner;

    public OwnerProducer(Function0 owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    public final ViewModelStoreOwner invoke() {
        return (ViewModelStoreOwner) owner.invoke();
    }
}
