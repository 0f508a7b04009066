/*
 * A one-argument function chosen by kind. Kind 1 is a job's completion handler: target is the
 * FutureCompleter of the job's future, and the job's cause (null when it finished normally)
 * completes it normally, cancelled, or failed. A library caller hands in its own function, such as
 * the next step that CallbackRouter.apply runs, by overriding invoke.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.Unit;

public class CallbackFunction {
    public final int kind;
    public final Object target;

    public CallbackFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public Object invoke(Object input) {
        switch (kind) {
            case 1: {
                FutureCompleter completer = (FutureCompleter) target;
                if (input == null) {
                    completer.set(null);
                } else if (input instanceof CancellationException) {
                    completer.setCancelled();
                } else {
                    completer.setException((Throwable) input);
                }
                return Unit.INSTANCE;
            }
            default:
                throw new IllegalArgumentException("Unknown function kind " + kind);
        }
    }
}
