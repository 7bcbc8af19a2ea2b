/*
 * Casts whatever the wrapped producer returns to a ViewModelStoreOwner; StatisticsFragment wraps
 * it in a lazy so the owner is resolved once.
 */
package app.statistics;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class OwnerLambda extends Lambda implements Function0 {
    final Function0 parent;

    public OwnerLambda(Function0 parent) {
        super(0);
        this.parent = parent;
    }

    @Override
    public final ViewModelStoreOwner invoke() {
        return (ViewModelStoreOwner) parent.invoke();
    }
}
