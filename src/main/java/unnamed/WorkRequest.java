/*
 * A request to run a worker: its id and its spec. OneTimeRequest and PeriodicRequest are the
 * two kinds that WorkRequestBuilder builds.
 */
package unnamed;

import java.util.UUID;

public abstract class WorkRequest {
    public final UUID id = UUID.randomUUID();
    public final WorkSpec spec;

    protected WorkRequest(WorkSpec spec) {
        this.spec = spec;
    }
}
