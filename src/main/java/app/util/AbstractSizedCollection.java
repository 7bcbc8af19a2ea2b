/*
 * Routes the collection's size() to an abstract getSize(); making size() final means subclasses
 * supply only getSize.
 */
package app.util;

import java.util.AbstractCollection;
import java.util.Collection;

import kotlin.jvm.internal.markers.KMutableCollection;

public abstract class AbstractSizedCollection extends AbstractCollection implements Collection, KMutableCollection {

    protected AbstractSizedCollection() {}

    @Override
    public final int size() {
        return getSize();
    }

    /**
     * Subclasses report their element count here.
     */
    public abstract int getSize();
}
