/*
 * Thrown by a coroutine block that gives up before it can produce a result; cause is the failure
 * that its job ends with and that the caller then sees.
 */
package unnamed;

public final class AbortException extends Exception {
    public final Throwable cause;

    public AbortException(Throwable cause) {
        super(cause);
        this.cause = cause;
    }
}
