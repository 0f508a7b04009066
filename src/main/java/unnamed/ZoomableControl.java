/*
 * A camera control that can zoom.
 */
package unnamed;

public interface ZoomableControl extends CameraControlHandle {
    void setZoomRatio(float ratio);
}
