/*
 * Context element that forms a chain of guards, one per enclosing updateData call, each linked to
 * its parent and holding the data being updated. updateData walks from this guard up through the
 * parents and raises an error as soon as one holds the same Data instance, compared by reference.
 * Reaching the root without a match returns normally. The other methods delegate to
 * ContextElementDefaults or return this element's fixed key.
 */
package unnamed;

public final class NestedUpdateGuard implements ContextElement {
    public final NestedUpdateGuard parent;
    public final Data data;

    public NestedUpdateGuard(NestedUpdateGuard parent, Data data) {
        this.parent = parent;
        this.data = data;
    }

    @Override
    public final ExecutionContext minusKey(ContextKey key) {
        return ContextElementDefaults.minusKey(this, key);
    }

    // Fails when this instance or any enclosing one is already updating the same data.
    public final void updateData(Data data) {
        if (this.data != data) {
            NestedUpdateGuard parent = this.parent;
            if (parent != null) {
                parent.updateData(data);
            }
            return;
        }
        StateErrors.raise("Calling updateData inside updateData on the same DataStore instance is not supported\nsince updates made in the parent updateData call will not be visible to the nested\nupdateData call. See https://issuetracker.google.com/issues/241760537 for details.");
    }

    @Override
    public final ContextKey getKey() {
        return ContextKeys.NESTED_UPDATE_GUARD;
    }

    @Override
    public final Object fold(Object initial, BinaryFunction operation) {
        // Applies the operation once, to the initial value and this single element.
        return operation.apply(initial, this);
    }

    @Override
    public final ExecutionContext plus(ExecutionContext context) {
        return ContextElementDefaults.plus(this, context);
    }

    @Override
    public final ContextElement get(ContextKey key) {
        return ContextElementDefaults.get(this, key);
    }
}
