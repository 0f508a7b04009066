/*
 * A function of two arguments: a coroutine block (receiver, continuation) or a fold step
 * (accumulated value, context element).
 */
package unnamed;

public interface BinaryFunction {
    Object apply(Object first, Object second);
}
