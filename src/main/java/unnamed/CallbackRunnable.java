/*
 * A shutdown step chosen by kind. 7: a camera of the registry (first) has been released
 * (second): it leaves the releasing set, and once none is left the deinit future completes and
 * the deinit state is cleared. 9: the deinit has finished, so the shutdown completer (second)
 * completes.
 */
package unnamed;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public CallbackRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                CameraRegistry registry = (CameraRegistry) first;
                synchronized (registry.lock) {
                    registry.releasingCameras.remove(second);
                    if (registry.releasingCameras.isEmpty()) {
                        registry.deinitCompleter.set(null);
                        registry.deinitCompleter = null;
                        registry.deinitFuture = null;
                    }
                }
                return;
            }
            case 9:
                ((FutureCompleter) second).set(null);
                return;
            default:
                throw new IllegalArgumentException("Unknown runnable kind " + kind);
        }
    }
}
