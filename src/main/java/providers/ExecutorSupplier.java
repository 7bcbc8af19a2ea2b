package providers;

/**
 * Supplies a value, built on each get.
 */
public interface ExecutorSupplier {
    /**
     * A null result is rejected by ExecutorUtils.verify.
     */
    Object get();
}
