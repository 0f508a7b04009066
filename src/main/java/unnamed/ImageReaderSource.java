/*
 * The host's image reader: acquireLatestImage gives the newest frame (dropping older ones), or
 * null when none is ready, and throws IllegalStateException when the reader cannot give one.
 */
package unnamed;

public interface ImageReaderSource {
    ImageFrame acquireLatestImage();
}
