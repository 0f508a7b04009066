/*
 * Turns callback-style work into a future: a new future's completer goes to the resolver, whose
 * returned label names the future; a resolver that throws fails the future.
 */
package unnamed;

public final class FutureAdapter {
    private FutureAdapter() {}

    public static ResultFuture getFuture(FutureResolver resolver) {
        FutureCompleter completer = new FutureCompleter();
        try {
            completer.tag = resolver.shutdown(completer);
        } catch (Exception e) {
            completer.setException(e);
        }
        return completer.future;
    }
}
