/*
 * Frame info that carries the capture result's 3A state (focus, exposure, white balance).
 */
package unnamed;

public final class CaptureResultInfo implements FrameInfo {
    public final CaptureResultState captureResult;
    public final int rotationDegrees;

    public CaptureResultInfo(CaptureResultState captureResult, int rotationDegrees) {
        this.captureResult = captureResult;
        this.rotationDegrees = rotationDegrees;
    }

    @Override
    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
