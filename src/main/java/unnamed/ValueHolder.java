/*
 * A mutable slot shared between the scan steps of one frame (the inverted bitmap, if any).
 */
package unnamed;

public final class ValueHolder {
    public Object value;
}
