/*
 * Futures that are complete from the start.
 */
package unnamed;

public final class ImmediateResult {
    private ImmediateResult() {}

    /** Already completed with null. */
    public static final ResultFuture NULL_FUTURE = FutureAdapter.getFuture(completer -> {
        completer.set(null);
        return "ImmediateResult.NULL_FUTURE";
    });
}
