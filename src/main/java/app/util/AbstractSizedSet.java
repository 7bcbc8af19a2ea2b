/*
 * Routes the set's size() to an abstract getSize(), which is the one size method subclasses
 * implement.
 */
package app.util;

import java.util.AbstractSet;
import java.util.Set;

import kotlin.jvm.internal.markers.KMutableSet;

public abstract class AbstractSizedSet extends AbstractSet implements Set, KMutableSet {

    protected AbstractSizedSet() {}

    @Override
    public final int size() {
        return getSize();
    }

    public abstract int getSize();
}
