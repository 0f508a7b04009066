/*
 * A camera frame handed to the scanner: its info (rotation) and the host's frame, which holds the
 * media image (or none) and must be closed once to give the buffer back to the camera.
 */
package unnamed;

import android.media.Image;

public final class AnalyzedImage {
    public final FrameInfo imageInfo;
    public final Source delegate;

    public AnalyzedImage(FrameInfo imageInfo, Source delegate) {
        this.imageInfo = imageInfo;
        this.delegate = delegate;
    }

    public void close() {
        delegate.close();
    }

    /** The camera's frame. */
    public interface Source {
        /** The YUV_420_888 image, or null when the frame has none. */
        Image getImage();

        void close();
    }
}
