/*
 * How the wait before a retried work's next run grows: doubling from the set delay each attempt
 * (EXPONENTIAL) or growing by the set delay each attempt (LINEAR).
 */
package unnamed;

public enum BackoffMode {
    EXPONENTIAL,
    LINEAR
}
