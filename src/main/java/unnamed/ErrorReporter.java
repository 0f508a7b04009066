/*
 * Receives the text of a failure, for example a barcode task's error.
 */
package unnamed;

public interface ErrorReporter {
    void report(String message);
}
