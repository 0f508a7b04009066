/*
 * Keys of capture request values.
 */
package unnamed;

public final class CaptureKeys {
    private CaptureKeys() {}

    /** The Integer request number that the capture queue gave the request. */
    public static final String REQUEST_ID = "unnamed.capture.requestId";
}
