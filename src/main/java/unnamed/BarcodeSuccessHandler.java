/*
 * Ends a frame whose scan succeeded: reports the values found (if any) and releases the frame,
 * once, under the shared flag.
 */
package unnamed;

import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BarcodeSuccessHandler {
    private final ScannerController scanner;
    private final AnalyzedImage frame;
    private final AtomicBoolean complete;
    private final ValueHolder buffer;

    /** The input image is not needed once it has been decoded. */
    public BarcodeSuccessHandler(ScannerController scanner, AnalyzedImage frame, InputImage input,
            AtomicBoolean complete, ValueHolder buffer) {
        this.scanner = scanner;
        this.frame = frame;
        this.complete = complete;
        this.buffer = buffer;
    }

    /** result: the scanner's List of decoded values. */
    @SuppressWarnings("unchecked")
    public void handle(Object result) {
        List<String> values = (List<String>) result;
        if (!values.isEmpty()) {
            scanner.barcodeCallback.onBarcodes(values);
        }
        ScannerController.releaseFrame(complete, buffer, frame);
    }
}
