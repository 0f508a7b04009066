/*
 * Runs a suspending block with a receiver and a continuation, then hands the block's result or
 * failure to a job. It returns the job's final value or the suspension marker, or throws.
 * alwaysRethrow decides whether a cancellation of this same job surfaces as the job's failure or
 * gives way to the block's own outcome.
 */
package unnamed;

public abstract class CoroutineCalls {

    /**
     * Immediately calls the specified function [block] with the specified [receiver] as its receiver
     * and then completes the pending [job] with the call's result,
     * intercepting normal completion or exception of the call.
     */
    public static final Object callAndResume(CoroutineJob job, final boolean alwaysRethrow, CoroutineJob receiver, BinaryFunction block) {
        try {
            Object result;
            try {
                // Lets the checked AbortException be caught below.
                if (false) {
                    throw (AbortException) null;
                }
                // Blocks other than DirectBlock go through a continuation wrapper. A direct block
                // is probed as a two-argument function and then called straight.
                if (!(block instanceof DirectBlock)) {
                    result = CoroutineWrapper.wrapWithContinuationImpl(block, receiver, job);
                } else {
                    InternalCoroutineUtils.probe(2, block);
                    result = block.apply(receiver, job);
                }
            }
            catch (AbortException ex) {
                // The job is resumed with the abort's cause as a failure, and the cause is then
                // thrown without reaching tryResume.
                Throwable cause = ex.cause;
                job.resume(new ExceptionalResult(false, cause));
                throw cause;
            }
            catch (Throwable ex) {
                // Any other exception becomes a failure value, which is handed to tryResume like a
                // normal result.
                result = new ExceptionalResult(false, ex);
            }

            // When the block suspended, the job is left as is and the marker goes back to the
            // caller.
            if (result == CoroutineIntrinsics.getCOROUTINE_SUSPENDED())
                return CoroutineIntrinsics.getCOROUTINE_SUSPENDED();

            // A PENDING state means the job cannot accept the result yet, so the call reports
            // suspension.
            Object state = job.tryResume(result);
            if (state == CoroutineState.PENDING)
                return CoroutineIntrinsics.getCOROUTINE_SUSPENDED();

            job.completeResume();

            // Example: with alwaysRethrow false and the job cancelled by its own JobCancellation,
            // a block that returned 5 gives 5, and a block that threw E throws E. Any other
            // failure state throws its cause.
            if (state instanceof ExceptionalResult) {
                if (!alwaysRethrow) {
                    Throwable exception = ((ExceptionalResult) state).cause;
                    if (exception instanceof JobCancellation && ((JobCancellation) exception).job == job) {
                        if (result instanceof ExceptionalResult)
                            throw ((ExceptionalResult) result).cause;
                        return result;
                    }
                }
                throw ((ExceptionalResult) state).cause;
            }

            // A normal state is unboxed back to the plain result value.
            return CoroutineState.unbox(state);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
