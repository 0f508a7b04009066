/*
 * Starts the work behind a new future and keeps the completer that will finish it; returns a
 * label for the future.
 */
package unnamed;

public interface FutureResolver {
    Object shutdown(FutureCompleter completer);
}
