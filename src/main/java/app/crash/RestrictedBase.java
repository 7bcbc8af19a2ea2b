package app.crash;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * Subclasses can only use the public constructor; its argument is never stored.
 */
public abstract class RestrictedBase extends MainCoroutineDispatcher implements Delay {
    // the argument only tells this constructor apart from the private one
    public RestrictedBase(DefaultConstructorMarker parent) {
        this();
    }

    private RestrictedBase() {}
}
