/*
 * Zero-shutter-lag frame source: keeps recent frames with settled 3A in its ring buffer.
 */
package unnamed;

public final class ZslImageHandler {
    public final ImageRingBuffer ringBuffer;

    public ZslImageHandler(ImageRingBuffer ringBuffer) {
        this.ringBuffer = ringBuffer;
    }
}
