/*
 * Capture requests in flight: each holds one permit until its result settles it. pending is
 * guarded by lock.
 */
package unnamed;

public final class CaptureQueue {
    public final Object lock = new Object();
    public final RequestDeque pending = new RequestDeque();
    public final Permits permits = new Permits();

    /** Permits held by requests in flight. */
    public static final class Permits {
        public volatile int count;

        public synchronized void release() {
            count--;
        }
    }
}
