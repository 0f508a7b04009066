/*
 * Base of the states a camera passes through (closing, closed, ...).
 */
package unnamed;

public abstract class CameraState {
}
