/*
 * Told by the camera how each capture ended: completed with its total result, or failed.
 */
package unnamed;

public interface CaptureListener {
    void onCaptureCompleted(CaptureRequestInfo request, long frameNumber, FrameResult result);

    void onCaptureFailed(CaptureRequestInfo request, long frameNumber, CaptureFailureInfo failure);
}
