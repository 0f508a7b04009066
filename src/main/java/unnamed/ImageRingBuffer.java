/*
 * The zero-shutter-lag frames, newest first: new frames go to the front and dequeue takes the
 * oldest from the back. Guarded by lock. With a remove callback, evicted frames are closed.
 */
package unnamed;

import java.util.ArrayDeque;

public final class ImageRingBuffer {
    public final Object lock = new Object();
    public final ArrayDeque<ImageFrame> queue = new ArrayDeque<>();
    public final RemoveCallback removeCallback;

    public ImageRingBuffer(RemoveCallback removeCallback) {
        this.removeCallback = removeCallback;
    }

    /** Removes and returns the oldest frame; NoSuchElementException when empty. */
    public ImageFrame dequeue() {
        synchronized (lock) {
            return queue.removeLast();
        }
    }
}
