/*
 * One camera frame from an image reader; close gives its buffer back to the reader.
 */
package unnamed;

public interface ImageFrame {
    FrameInfo getImageInfo();

    void close();
}
