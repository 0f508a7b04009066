/*
 * Turns an input into a future of the next step's result.
 */
package unnamed;

public interface AsyncTransform {
    ResultFuture apply(Object input);
}
