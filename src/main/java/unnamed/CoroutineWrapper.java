/*
 * Calls a kotlin suspend block with a Continuation that feeds the block's eventual result (or
 * failure) into a CoroutineJob.
 */
package unnamed;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class CoroutineWrapper {

    private CoroutineWrapper() {
    }

    public static Object wrapWithContinuationImpl(BinaryFunction block, Object receiver, CoroutineJob job) {
        return block.apply(receiver, new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                job.resume(result instanceof Result.Failure
                        ? new ExceptionalResult(false, ((Result.Failure) result).exception) : result);
            }
        });
    }
}
