/*
 * Base of the project's suspend lambdas: kotlin-stdlib's SuspendLambda with its arity and the
 * continuation that receives the lambda's result.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public abstract class CoroutineLambda extends SuspendLambda {

    @SuppressWarnings("unchecked")
    protected CoroutineLambda(int arity, Continuation completion) {
        super(arity, completion);
    }
}
