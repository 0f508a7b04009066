/*
 * A coroutine block written against CoroutineJob: CoroutineCalls calls it straight, with the job
 * itself as its second argument, instead of through a kotlin Continuation.
 */
package unnamed;

public interface DirectBlock extends BinaryFunction {
}
