/*
 * The 3A state of a capture result, as the camera's CaptureResult CONTROL_*_STATE values.
 */
package unnamed;

public interface CaptureResultState {
    int getAfState();

    int getAeState();

    int getAwbState();
}
