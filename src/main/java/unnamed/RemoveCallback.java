/*
 * Marks a ring buffer whose evicted frames are closed by the buffer's writer.
 */
package unnamed;

public interface RemoveCallback {
}
