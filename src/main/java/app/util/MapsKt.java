/*
 * Static facade for map helpers: each method forwards its arguments unchanged and returns the
 * result. copyOf, emptyMap and mapCapacity go to MapBuilders, and the rest go to MapOperations.
 */
package app.util;

import java.util.Map;

import kotlin.Pair;

public abstract class MapsKt extends MapsBase {

    public static Map copyOf(Map map) {
        return MapBuilders.copyOf(map);
    }

    public static Map createEmptyMap() {
        return MapOperations.createEmptyMap();
    }

    public static Map emptyMap() {
        return MapBuilders.emptyMap();
    }

    public static Object getValueOf(Map map, Object key) {
        return MapOperations.getValueOf(map, key);
    }

    public static int mapCapacity(int expectedSize) {
        return MapBuilders.mapCapacity(expectedSize);
    }

    public static Map mapOfPairs(Pair... pairs) {
        return MapOperations.mapOfPairs(pairs);
    }

    public static Map plusPair(Map map, Pair pair) {
        return MapOperations.plusPair(map, pair);
    }

    public static Map toMap(Iterable iterable) {
        return MapOperations.toMap(iterable);
    }

    public static Map toSafeMap(Map map) {
        return MapOperations.toSafeMap(map);
    }

    public static Map toSortedMap(Map map) {
        return MapOperations.toSortedMap(map);
    }
}
