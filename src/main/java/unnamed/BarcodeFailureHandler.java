/*
 * Ends a frame whose scan failed: releases it (once, under the shared flag) and reports the
 * failure's text to the scanner's error callback.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BarcodeFailureHandler implements FailureListener {
    private final ScannerController scanner;
    private final AtomicBoolean complete;
    private final ValueHolder buffer;
    private final AnalyzedImage frame;

    public BarcodeFailureHandler(ScannerController scanner, AtomicBoolean complete, ValueHolder buffer, AnalyzedImage frame) {
        this.scanner = scanner;
        this.complete = complete;
        this.buffer = buffer;
        this.frame = frame;
    }

    @Override
    public void onFailure(Exception exception) {
        ScannerController.releaseFrame(complete, buffer, frame);
        String message = exception.getLocalizedMessage();
        scanner.errorCallback.onError(message == null ? exception.toString() : message);
    }
}
