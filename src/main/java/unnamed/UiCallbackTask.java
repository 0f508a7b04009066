/*
 * Delivers a background task's outcome to its method result on the UI thread: codes 4 and 7 (reply
 * poll and sync done) reply null, 8 (self-check passed) replies true, 9 (self-check failed) an error.
 */
package unnamed;

public final class UiCallbackTask implements Runnable {
    public final MethodResult callback;
    public final int code;

    public UiCallbackTask(MethodResult callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 8:
                callback.success(true);
                return;
            case 9:
                callback.error("CHECK", "Outbox journal self-check failed.", null);
                return;
            default:
                callback.success(null);
        }
    }
}
