/*
 * A deferred computation without arguments.
 */
package unnamed;

public interface Thunk {
    Object invoke();
}
