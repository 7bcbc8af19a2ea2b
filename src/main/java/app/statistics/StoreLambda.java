/*
 * Returns the ViewModelStore of the owner held by the lazy, resolving that owner on first use. The
 * view model is therefore kept in that owner's store.
 */
package app.statistics;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class StoreLambda extends Lambda implements Function0 {
    final Lazy owner;

    public StoreLambda(Lazy owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    public final ViewModelStore invoke() {
        return ((ViewModelStoreOwner) owner.getValue()).getViewModelStore();
    }
}
