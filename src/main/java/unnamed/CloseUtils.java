/*
 * Closes a resource at the end of a block: with a pending failure, a failure while closing is added
 * to it as suppressed, so the original error is the one that surfaces.
 */
package unnamed;

public abstract class CloseUtils {

    public static void closeFinally(AutoCloseable resource, Throwable cause) {
        if (resource == null) return;
        try {
            resource.close();
        } catch (Throwable closeError) {
            if (cause == null) throw CloseUtils.<RuntimeException>rethrow(closeError);
            cause.addSuppressed(closeError);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
