/*
 * Looks up a key and throws when it is absent; maps implementing MapWithLookup resolve the key
 * themselves.
 */
package app.util;

import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;

abstract class MapLookup {

    public static final Object getOrThrow(Map map, Object key) {
        Intrinsics.checkNotNull(map, "<this>");
        if (map instanceof MapWithLookup)
            return ((MapWithLookup) map).getOrImplicitDefault(key);

        Object value = map.get(key);
        // A null result counts as present only if containsKey confirms that the key maps to null.
        if (value != null || map.containsKey(key))
            return value;
        throw new NoSuchElementException("Key " + key + " is missing in the map.");
    }
}
