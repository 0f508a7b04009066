/*
 * Base of the project's plain (non-suspending) lambdas: kotlin-stdlib's Lambda with its arity.
 */
package unnamed;

import kotlin.jvm.internal.Lambda;

public abstract class LambdaBase extends Lambda<Object> {

    protected LambdaBase(int arity) {
        super(arity);
    }
}
