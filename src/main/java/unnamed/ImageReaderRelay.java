/*
 * Passes each frame an image reader announces on to a consumer. pendingCount is the number of
 * announced frames whose read has not finished yet; it is raised by the announcer and lowered
 * here, both under lock.
 */
package unnamed;

import java.util.function.Consumer;

public final class ImageReaderRelay {
    public final Object lock = new Object();
    public int pendingCount;
    public final Consumer<ImageFrame> consumer;

    public ImageReaderRelay(Consumer<ImageFrame> consumer) {
        this.consumer = consumer;
    }

    public void readImage(ImageReaderSource reader) {
        try {
            ImageFrame image = reader.acquireLatestImage();
            if (image != null) {
                consumer.accept(image);
            }
        } finally {
            synchronized (lock) {
                pendingCount--;
            }
        }
    }
}
