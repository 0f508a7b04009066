/*
 * A camera's control (the host's): the operations it offers are in its subtypes.
 */
package unnamed;

public interface CameraControlHandle {
}
