/*
 * Checks that an object is a function of the expected number of arguments before it is called as
 * one: kotlin lambdas by their arity, the project's BinaryFunction as two and Thunk as none.
 */
package unnamed;

import kotlin.jvm.internal.FunctionBase;

public final class InternalCoroutineUtils {

    private InternalCoroutineUtils() {
    }

    public static void probe(int arity, Object function) {
        int actual = function instanceof FunctionBase ? ((FunctionBase<?>) function).getArity()
                : function instanceof BinaryFunction ? 2 : function instanceof Thunk ? 0 : -1;
        if (actual != arity) {
            throw new ClassCastException(function.getClass().getName() + " is not a function of " + arity + " arguments");
        }
    }
}
