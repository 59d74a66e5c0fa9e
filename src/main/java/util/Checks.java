/*
 * The private constructor prevents instances; checkState throws an IllegalStateException with no
 * message.
 */
package util;

public final class Checks {
    private Checks() {
    }

    /** Throws IllegalStateException when the state is not as expected. */
    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
