/*
 * Told by an image reader that a new frame can be acquired.
 */
package unnamed;

public interface ImageAvailableListener {
    void onImageAvailable(ImageReaderSource reader);
}
