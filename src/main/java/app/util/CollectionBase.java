package app.util;

import java.util.Collection;

import markers.MarkerCollection;

/**
 * Adds no members; it only joins Collection with MarkerCollection.
 */
public abstract class CollectionBase implements Collection, MarkerCollection {}
