/*
 * What the camera reports about one frame; the frame readers need only its rotation.
 */
package unnamed;

public interface FrameInfo {
    int getRotationDegrees();
}
