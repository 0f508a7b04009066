/*
 * A delayed step of the scanner chosen by kind; kind 18 (the only one) ends the NORMAL-speed
 * throttle so the next frame is scanned.
 */
package unnamed;

public final class RotationUpdateRunnable implements Runnable {
    private final int kind;
    private final Object target;

    public RotationUpdateRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 18) {
            ((ScannerController) target).scanThrottled = false;
        }
    }
}
