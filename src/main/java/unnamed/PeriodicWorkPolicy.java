/*
 * Policy for unique periodic work: KEEP leaves pending work of the name alone; UPDATE gives the
 * existing work the new request while keeping its state and timing.
 */
package unnamed;

public enum PeriodicWorkPolicy {
    KEEP,
    UPDATE
}
