/*
 * Identifies one kind of element in an ExecutionContext; keys are compared by reference.
 */
package unnamed;

public interface ContextKey {
}
