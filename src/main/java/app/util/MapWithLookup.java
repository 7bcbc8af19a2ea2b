package app.util;

import java.util.Map;

import kotlin.jvm.internal.markers.KMappedMarker;

/** Map that resolves key lookups itself instead of the default missing-key check. */
interface MapWithLookup extends Map, KMappedMarker{

    /**
     * getOrThrow returns this directly and skips its missing-key check.
     */
    Object getOrImplicitDefault(Object key);
}
