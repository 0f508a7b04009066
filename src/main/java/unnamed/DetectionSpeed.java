/*
 * How often the scanner looks at camera frames: NORMAL scans at most one frame per throttle delay,
 * UNRESTRICTED scans every frame.
 */
package unnamed;

public enum DetectionSpeed {
    NORMAL,
    UNRESTRICTED
}
