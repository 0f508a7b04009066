/*
 * Range helper for long values.
 */
package unnamed;

public final class LongRanges {
    private LongRanges() {
    }

    /** The value moved into [min, max]. */
    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
