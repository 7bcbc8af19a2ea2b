/*
 * Implements a java.util.Map on top of BaseArrayMap's storage, exposing the entry, key and value
 * views through one lazily created CollectionHelper whose callbacks read and change this map
 * directly. Because the views hold no copy, edits made through them (removal, setValue, clear) act
 * on the map itself, and changes to the map show up in views obtained earlier. Bulk insertion
 * grows capacity once up front and then puts each entry in turn.
 */
package collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayMap extends BaseArrayMap implements Map {
    /**
     * Created on the first view request and then reused, so every view returned by this map shares
     * one helper instance.
     */
    CollectionHelper collectionView;
    public ArrayMap() {

    }
    public ArrayMap(int capacity) {
        super(capacity);
    }
    public ArrayMap(BaseArrayMap map) {
        super(map);
    }
    /**
     * Not synchronized, so two threads asking for a view at the same time may each build a helper,
     * and the last one assigned is kept.
     */
    private CollectionHelper getCollectionView() {
        if (this.collectionView == null) {
            this.collectionView = new CollectionHelper() {
                @Override
                protected int colGetSize() {
                    return ArrayMap.this.size;
                }

                // Keys and values share one array, two slots per entry, so entry index 2 with
                // offset 1 reads array[5].
                @Override
                protected Object colGetEntry(int index, int offset) {
                    return ArrayMap.this.array[(index << 1) + offset];
                }

                @Override
                protected int colIndexOfKey(Object key) {
                    return ArrayMap.this.indexOfKey(key);
                }

                @Override
                protected int colIndexOfValue(Object value) {
                    return ArrayMap.this.indexOfValue(value);
                }

                @Override
                protected Map colGetMap() {
                    return ArrayMap.this;
                }

                @Override
                protected void colPut(Object key, Object value) {
                    ArrayMap.this.put(key, value);
                }

                @Override
                protected void colRemoveAt(int index) {
                    ArrayMap.this.removeAt(index);
                }

                @Override
                protected Object colSetValue(int index, Object value) {
                    return ArrayMap.this.setValue(index, value);
                }

                @Override
                protected void colClear() {
                    ArrayMap.this.clear();
                }
            };
        }
        return this.collectionView;
    }

    @Override
    public Set entrySet() {
        return getCollectionView().getEntrySet();
    }

    @Override
    public Set keySet() {
        return getCollectionView().getKeySet();
    }

    /**
     * Hands the work to the shared helper, which removes from this map every key found in the
     * given collection.
     */
    public boolean removeAll(Collection collection) {
        return CollectionHelper.removeAllFrom(this, collection);
    }

    @Override
    public void putAll(java.util.Map map) {
        // Reserves room for the worst case, where no incoming key is already present, so the puts
        // below do not grow the storage one at a time; duplicate keys just overwrite and leave
        // spare capacity.
        ensureCapacity(this.size + map.size());
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Collection values() {
        return getCollectionView().getValues();
    }
}
