/*
 * The camera bound to the scanner (the host's camera).
 */
package unnamed;

public interface ActiveCamera {
    /** The camera's control, or null when it has none. */
    CameraControlHandle getControl();
}
