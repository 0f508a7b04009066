/*
 * Builds a work request for a worker class. Kind 0 builds a OneTimeRequest, kind 1 a
 * PeriodicRequest; callers set the spec's fields first, and build() hands that same spec to the
 * request.
 */
package unnamed;

public final class WorkRequestBuilder {
    public final int kind;
    public final WorkSpec spec;
    /** Set by callers that changed the spec's backoff. */
    public boolean backoffCriteriaSet;

    public WorkRequestBuilder(Class<? extends AsyncWorkerBase> workerClass, int kind) {
        this.kind = kind;
        spec = new WorkSpec(workerClass);
    }

    public WorkRequest build() {
        // Work that waits for an idle device is not retried on a backoff.
        if (backoffCriteriaSet && spec.constraints.requiresDeviceIdle) {
            throw new IllegalArgumentException("Cannot set backoff criteria on an idle mode job");
        }
        return kind == 1 ? new PeriodicRequest(spec) : new OneTimeRequest(spec);
    }
}
