/*
 * An immutable set of context elements, at most one per key, like a coroutine context.
 */
package unnamed;

public interface ExecutionContext {
    // The element under key, or null.
    ContextElement get(ContextKey key);

    // Applies operation to the running value and each element in turn.
    Object fold(Object initial, BinaryFunction operation);

    // This context with the elements of context added; they replace those under the same keys.
    ExecutionContext plus(ExecutionContext context);

    // This context without the element under key.
    ExecutionContext minusKey(ContextKey key);
}
