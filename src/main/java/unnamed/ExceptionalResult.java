/*
 * A result or job state that is a failure: cause is the exception, handled whether it was
 * already reported.
 */
package unnamed;

public final class ExceptionalResult {
    public final boolean handled;
    public final Throwable cause;

    public ExceptionalResult(boolean handled, Throwable cause) {
        this.handled = handled;
        this.cause = cause;
    }
}
