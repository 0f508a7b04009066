/*
 * How the wait before a retried work's next run grows: EXPONENTIAL doubles it from the set delay
 * each attempt.
 */
package unnamed;

public enum BackoffMode {
    EXPONENTIAL
}
