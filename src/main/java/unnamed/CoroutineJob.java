/*
 * A small job that takes one result and then completes once; outcome shows the final value or
 * failure. While children it waits for are still running (waitFor without childDone), tryResume
 * keeps the result and answers PENDING, and the last child to finish completes the job with it.
 * A job cancelled before it takes its result ends with the cancellation's cause as its failure,
 * whatever the result was.
 */
package unnamed;

import com.google.common.util.concurrent.SettableFuture;

public class CoroutineJob {
    private static final Object NONE = new Object();

    public final SettableFuture<Object> outcome = SettableFuture.create();
    private int waiting;
    private Throwable cancellation;
    private Object offered = NONE;
    private Object state = NONE;

    // Registers a child that must finish before the job can complete.
    public synchronized void waitFor() {
        waiting++;
    }

    public void childDone() {
        Object result;
        synchronized (this) {
            if (--waiting > 0 || offered == NONE) {
                return;
            }
            result = offered;
            offered = NONE;
        }
        resume(result);
    }

    // Has no effect once the job took its result; the first cause wins.
    public synchronized void cancel(Throwable cause) {
        if (state == NONE && cancellation == null) {
            cancellation = cause;
        }
    }

    // Returns the job's final state for result (a value or an ExceptionalResult), or PENDING.
    public synchronized Object tryResume(Object result) {
        if (state != NONE || offered != NONE) {
            throw new IllegalStateException("Job already has its result");
        }
        if (waiting > 0) {
            offered = result;
            return CoroutineState.PENDING;
        }
        state = cancellation != null ? new ExceptionalResult(false, cancellation) : CoroutineState.box(result);
        return state;
    }

    // Publishes the state that tryResume accepted.
    public void completeResume() {
        if (state instanceof ExceptionalResult) {
            outcome.setException(((ExceptionalResult) state).cause);
        } else {
            outcome.set(CoroutineState.unbox(state));
        }
    }

    // Hands the job a result that arrives later, e.g. from a block that suspended.
    public void resume(Object result) {
        if (tryResume(result) != CoroutineState.PENDING) {
            completeResume();
        }
    }
}
