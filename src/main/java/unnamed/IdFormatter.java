/*
 * Text of a camera id in state descriptions.
 */
package unnamed;

public final class IdFormatter {
    private IdFormatter() {}

    public static String format(String cameraId) {
        return "CameraId-" + cameraId;
    }
}
