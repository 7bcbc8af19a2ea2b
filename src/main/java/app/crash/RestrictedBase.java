package app.crash;

import n9.g_2;

import y9.c2_2;
import y9.s0_2;

/**
 * Subclasses can only use the public constructor; its argument is never stored.
 */
public abstract class RestrictedBase extends c2_2 implements s0_2 {
    // the argument only tells this constructor apart from the private one
    public RestrictedBase(g_2 parent) {
        this();
    }

    private RestrictedBase() {}
}
