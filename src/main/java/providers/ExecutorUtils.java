package providers;

import java.util.Objects;

/**
 * Checks on what an ExecutorSupplier builds.
 */
public final class ExecutorUtils {
    /**
     * Static helpers only; no instances.
     */
    private ExecutorUtils() {
    }

    /** Throws NullPointerException when a supplier built nothing. */
    public static void verify(Object value) {
        Objects.requireNonNull(value);
    }
}
