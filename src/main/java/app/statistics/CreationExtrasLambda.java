/*
 * Supplies the CreationExtras used when the view model is built. It first asks an optional
 * producer, and if there is none or it yields null, it falls back to the owner held in the shared
 * lazy. An owner that offers default factory support gives its default extras; any other owner
 * gets the empty extras instance.
 */
package app.statistics;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class CreationExtrasLambda extends Lambda implements Function0 {
    final Function0 parent;
    final Lazy lazyOwner;

    public CreationExtrasLambda(Function0 parent, Lazy lazyOwner) {
        super(0);
        this.parent = parent;
        this.lazyOwner = lazyOwner;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras extras;
        Function0 extrasProducer = parent;
        if (extrasProducer != null) {
            extras = (CreationExtras) extrasProducer.invoke();
            if (extras != null) {
                return extras;
            }
        }

        // Reading the lazy resolves the owner on first use. In StatisticsFragment this is the
        // parent fragment, so that fragment must be attached by now.
        ViewModelStoreOwner viewModelOwner = (ViewModelStoreOwner) lazyOwner.getValue();
        HasDefaultViewModelProviderFactory provider;
        if (viewModelOwner instanceof HasDefaultViewModelProviderFactory) {
            provider = (HasDefaultViewModelProviderFactory) viewModelOwner;
        } else {
            provider = null;
        }

        if (provider != null) {
            return provider.getDefaultViewModelCreationExtras();
        } else {
            return CreationExtras.Empty.INSTANCE;
        }
    }
}
