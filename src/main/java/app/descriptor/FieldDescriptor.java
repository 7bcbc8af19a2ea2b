/*
 * Immutable value pairing a field name with annotations keyed by their annotation type.
 * Descriptors come from of, with no annotations, or from the Builder, which collects annotations
 * in a lazily created map. On build it copies that map into an unmodifiable one, so later builder
 * calls never change a descriptor already built. Equality and hashing cover both the name and the
 * map.
 */
package app.descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
    private final String name;
    private final Map properties;

    public static Builder builder(final String name) {
        return new Builder(name);
    }

    public static FieldDescriptor of(final String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when no annotation of that type was added.
     */
    public Annotation getAnnotation(final Class annotationType) {
        return (Annotation) properties.get(annotationType);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof FieldDescriptor)) {
            return false;
        }

        final FieldDescriptor that = (FieldDescriptor) other;
        return name.equals(that.name) && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        // Only the values are printed, since each key is just the type of its value.
        return "FieldDescriptor{name=" + name + ", properties=" + properties.values() + "}";
    }

    private FieldDescriptor(final String name, final Map properties) {
        this.name = name;
        this.properties = properties;
    }

    public static final class Builder {
        private Map annotations;
        private final String name;

        Builder(final String name) {
            this.name = name;
            this.annotations = null;
        }

        public FieldDescriptor build() {
            return new FieldDescriptor(name,
                    annotations == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap(annotations)));
        }

        public Builder addAnnotation(final Annotation annotation) {
            if (annotations == null) {
                annotations = new HashMap();
            }
            // A second annotation of the same type replaces the first.
            annotations.put(annotation.annotationType(), annotation);

            return this;
        }
    }
}
