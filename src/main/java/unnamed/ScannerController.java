/*
 * The barcode scanner's state for one camera session: detection speed and throttle, inversion,
 * how frames become scanner input, the scanner, the bound camera, and where values and errors go.
 * releaseFrame is the frame-release rule: whichever path ends a frame first releases it, once.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScannerController {
    public DetectionSpeed detectionSpeed = DetectionSpeed.NORMAL;
    /** Set while NORMAL speed waits out throttleDelayMs after a scanned frame. */
    public volatile boolean scanThrottled;
    public long throttleDelayMs = 250;
    /** Scan a colour-inverted copy of each frame (light codes on a dark background). */
    public boolean invertImage;
    public ImageConverter imageConverter = InputImage::fromMediaImage;
    public BarcodeScanner barcodeScanner;
    public final BarcodeCallback barcodeCallback;
    public final ErrorCallback errorCallback;
    public ActiveCamera camera;

    public ScannerController(BarcodeCallback barcodeCallback, ErrorCallback errorCallback) {
        this.barcodeCallback = barcodeCallback;
        this.errorCallback = errorCallback;
    }

    /** Releases the frame and the inverted bitmap unless complete says this was already done. */
    public static void releaseFrame(AtomicBoolean complete, ValueHolder buffer, AnalyzedImage image) {
        if (!complete.compareAndSet(false, true)) {
            return;
        }
        if (buffer.value != null) {
            ((Bitmap) buffer.value).recycle();
            buffer.value = null;
        }
        image.close();
    }

    /** Makes the scanner's input from a frame's media image and its rotation. */
    public interface ImageConverter {
        InputImage convert(Image image, int rotationDegrees);
    }

    /** Receives the values of the barcodes found in one frame (never an empty list). */
    public interface BarcodeCallback {
        void onBarcodes(List<String> values);
    }

    public interface ErrorCallback {
        void onError(String message);
    }
}
