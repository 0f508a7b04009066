/*
 * The host's total capture result of a completed frame.
 */
package unnamed;

public interface FrameResult {
}
