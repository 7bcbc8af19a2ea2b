/*
 * Bridges List to Kotlin-style names: remove(int) forwards to removeAt and size() to getSize. Both
 * are final, so subclasses implement only the abstract pair.
 */
package app.util;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMutableList;

public abstract class AbstractSizedList extends AbstractList implements List, KMutableList{

    protected AbstractSizedList() {}

    @Override
    public final Object remove(int index) {
        return removeAt(index);
    }

    public abstract Object removeAt(int index);

    @Override
    public final int size() {
        return getSize();
    }

    public abstract int getSize();
}
