/*
 * The host's capture failure; getReason is the CaptureFailure.REASON_* value.
 */
package unnamed;

public interface CaptureFailureInfo {
    int getReason();
}
