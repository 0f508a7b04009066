/*
 * What a work request runs and how WorkScheduler times it: the worker class, its constraints,
 * the retry backoff (milliseconds), and for periodic work the interval and the flex window at
 * its end (milliseconds).
 */
package unnamed;

import java.util.Set;

public final class WorkSpec {
    public final Class<? extends AsyncWorkerBase> workerClass;
    public WorkConstraints constraints = new WorkConstraints(
            new NetworkRequestWrapper(null),
            NetworkCondition.NOT_REQUIRED,
            false,
            false,
            false,
            false,
            -1L,
            -1L,
            Set.of());
    public BackoffMode backoffPolicy = BackoffMode.EXPONENTIAL;
    public long backoffDelay = 30_000L;
    public long intervalDuration;
    public long flexDuration;

    public WorkSpec(Class<? extends AsyncWorkerBase> workerClass) {
        this.workerClass = workerClass;
    }
}
