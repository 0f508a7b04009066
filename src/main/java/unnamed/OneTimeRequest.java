/*
 * Work that runs until it succeeds or fails; a retry runs it again after the backoff.
 */
package unnamed;

public final class OneTimeRequest extends WorkRequest {
    public OneTimeRequest(WorkSpec spec) {
        super(spec);
    }
}
