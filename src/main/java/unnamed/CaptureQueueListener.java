/*
 * Settles entries of a shared capture queue as the camera reports results. Each result carries a
 * request number. Under queue.lock, every pending request numbered up to it is completed (or
 * failed, for a failure report) from the front, and one permit is released per request. Results
 * without a request id, or arriving while permits.count is zero, change nothing.
 */
package unnamed;

import java.util.NoSuchElementException;

import kotlin.Unit;

/**
 * A [CaptureListener] that monitors capture completed and capture failed. This listener will
 * then remove the oldest pending requests or failed requests.
 */
public final class CaptureQueueListener implements CaptureListener {
    public CaptureQueueListener(final CaptureQueue captureRequestQueue) {
        queue = captureRequestQueue;
    }

    public final CaptureQueue queue;

    @Override
    public void onCaptureFailed(final CaptureRequestInfo result, long timestamp, final CaptureFailureInfo captureFailure) {
        if (0 == queue.permits.count) return;
        final Integer requestId = (Integer) result.get(CaptureKeys.REQUEST_ID);
        if (null == requestId) return;
        final int requestNumber = requestId;
        // Example: with pending numbers 4, 5 and 7, a failure for 5 fails requests 4 and 5,
        // releases two permits and leaves 7 waiting.
        synchronized (queue.lock) {
            final RequestDeque pending = queue.pending;
            // One Throwable is shared by every request failed in this pass, and its text includes
            // the framework's failure reason.
            final Throwable failure = new Throwable("Failed in framework level with CaptureFailure.reason = " + captureFailure.getReason());
            // Fails every pending request up to and including this one.
            while (!pending.isEmpty() && pending.first().requestNumber <= requestNumber) {
                pending.first().completion.completeExceptionally(failure);
                if (pending.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                pending.remove(0);
                queue.permits.release();
            }
        }
    }

    @Override
    public void onCaptureCompleted(final CaptureRequestInfo captureResult, long nanoTimeMillis, final FrameResult totalCaptureResult) {
        if (0 == queue.permits.count) return;
        final Integer requestId = (Integer) captureResult.get(CaptureKeys.REQUEST_ID);
        if (null == requestId) return;
        final int requestNumber = requestId;
        // Example: with pending numbers 4, 5 and 7, a completed result for 7 completes all three
        // in order and releases three permits.
        synchronized (queue.lock) {
            final RequestDeque pending = queue.pending;
            // Completes every pending request up to and including this one.
            while (!pending.isEmpty() && pending.first().requestNumber <= requestNumber) {
                pending.first().completion.complete(Unit.INSTANCE);
                if (pending.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                pending.remove(0);
                queue.permits.release();
            }
        }
    }
}
