/*
 * The fixed keys of the project's context elements.
 */
package unnamed;

public final class ContextKeys {
    public static final ContextKey NESTED_UPDATE_GUARD = new ContextKey() {
    };

    private ContextKeys() {
    }
}
