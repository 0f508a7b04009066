/*
 * Why a camera closed: by the app, or by the camera framework.
 */
package unnamed;

public enum CameraClosedReason {
    APP_CLOSED,
    APP_DISCONNECTED,
    CAMERA2_CLOSED,
    CAMERA2_DISCONNECTED,
    CAMERA2_ERROR,
    CAMERA2_EXCEPTION
}
