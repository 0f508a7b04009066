/*
 * Settled autofocus states (CaptureResult.CONTROL_AF_STATE_*).
 */
package unnamed;

import android.hardware.camera2.CaptureResult;

/**
 * Names the two autofocus states, taken from CaptureResult, that count as focus having settled,
 * passive or locked.
 */
public final class AfState {
    private AfState() {}

    public static final int PASSIVE_FOCUSED = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
    public static final int LOCKED_FOCUSED = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
}
