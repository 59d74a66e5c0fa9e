package app.channel;

/**
 * Mutable holder for a single double value.
 */
public final class Progress {
    /**
     * This field is read and written directly, with no synchronization.
     */
    public double value;
}
