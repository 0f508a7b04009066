/*
 * A duration in nanoseconds, equal by value.
 */
package unnamed;

public final class NanoDuration {
    public final long value;

    public NanoDuration(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only to another NanoDuration holding the same value; null or any other type gives
        // false.
        return other instanceof NanoDuration && ((NanoDuration) other).value == value;
    }

    @Override
    public int hashCode() {
        // Derived from the same long that equals compares, so equal durations hash alike.
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return "NanoDuration(value=" + value + ")";
    }
}
