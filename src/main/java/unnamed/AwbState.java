/*
 * Settled auto-white-balance state (CaptureResult.CONTROL_AWB_STATE_*).
 */
package unnamed;

import android.hardware.camera2.CaptureResult;

/**
 * Names the CaptureResult auto-white-balance state reported once white balance has converged.
 */
public final class AwbState {
    private AwbState() {}

    public static final int CONVERGED = CaptureResult.CONTROL_AWB_STATE_CONVERGED;
}
