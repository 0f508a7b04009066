/*
 * Settled auto-exposure state (CaptureResult.CONTROL_AE_STATE_*).
 */
package unnamed;

import android.hardware.camera2.CaptureResult;

/**
 * Names the auto-exposure state, from CaptureResult, that a result reports once exposure settles.
 */
public final class AeState {
    private AeState() {}

    public static final int CONVERGED = CaptureResult.CONTROL_AE_STATE_CONVERGED;
}
