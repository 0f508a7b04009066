/*
 * Releases a frame when its scan task ends, however it ended (a no-op if a handler already did).
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameReleaseListener implements CompletionListener {
    private final AtomicBoolean complete;
    private final ValueHolder buffer;
    private final AnalyzedImage frame;

    public FrameReleaseListener(AtomicBoolean complete, ValueHolder buffer, AnalyzedImage frame) {
        this.complete = complete;
        this.buffer = buffer;
        this.frame = frame;
    }

    @Override
    public void onComplete(PendingTask task) {
        ScannerController.releaseFrame(complete, buffer, frame);
    }
}
