package app.util;

import java.util.AbstractCollection;
import java.util.Collection;

import markers.MarkerList;

public abstract class AbstractSizedCollection extends AbstractCollection implements Collection, MarkerList {

    protected AbstractSizedCollection() {}

    @Override
    public final int size() {
        return getSize();
    }

    public abstract int getSize();
}
