/*
 * Rejects a bad argument: fail throws an IllegalArgumentException with the text and never returns.
 */
package unnamed;

public abstract class Errors {

    public static void fail(String text) {
        throw new IllegalArgumentException(text);
    }
}
