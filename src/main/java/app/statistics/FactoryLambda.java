/*
 * Picks the ViewModelProvider.Factory for the view model. The owner from the shared lazy is
 * preferred when it supplies a non-null default factory; otherwise the given fragment's own
 * default factory is used.
 */
package app.statistics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FactoryLambda extends Lambda implements kotlin.jvm.functions.Function0 {
    final Fragment fragment;
    final Lazy lazyOwner;

    public FactoryLambda(Fragment fragment, Lazy lazyOwner) {
        super(0);
        this.fragment = fragment;
        this.lazyOwner = lazyOwner;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        ViewModelProvider.Factory factory;

        ViewModelStoreOwner viewModelOwner = (ViewModelStoreOwner) lazyOwner.getValue();
        if (viewModelOwner instanceof HasDefaultViewModelProviderFactory) {
            factory = ((HasDefaultViewModelProviderFactory) viewModelOwner).getDefaultViewModelProviderFactory();
            if (factory != null) {
                return factory;
            }
        }

        // The fallback is checked for null, so a null factory from the fragment raises an
        // exception instead of being returned.
        factory = fragment.getDefaultViewModelProviderFactory();
        Intrinsics.checkNotNullExpressionValue(factory, "defaultViewModelProviderFactory");
        return factory;
    }
}
