/*
 * Work that runs once each spec.intervalDuration, within the flex window at the end of the
 * interval; it never finishes, and a retry runs it again after the backoff.
 */
package unnamed;

public final class PeriodicRequest extends WorkRequest {
    public PeriodicRequest(WorkSpec spec) {
        super(spec);
    }
}
