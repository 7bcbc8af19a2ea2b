/*
 * Abstract Collection base tagged with Kotlin's mapped-type marker.
 */
package app.util;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class CollectionBase implements Collection, KMappedMarker {}
