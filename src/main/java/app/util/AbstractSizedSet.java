package app.util;

import java.util.AbstractSet;
import java.util.Set;

import markers.MarkerSet;

public abstract class AbstractSizedSet extends AbstractSet implements Set, MarkerSet {

    protected AbstractSizedSet() {}

    @Override
    public final int size() {
        return getSize();
    }

    public abstract int getSize();
}
