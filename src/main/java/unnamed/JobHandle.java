/*
 * A running job (the host's coroutine job): the handler is invoked once the job completes, with
 * null when it finished normally, a CancellationException when cancelled, or the failure.
 */
package unnamed;

public interface JobHandle {
    void invokeOnCompletion(CallbackFunction handler);
}
