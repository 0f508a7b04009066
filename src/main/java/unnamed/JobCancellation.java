/*
 * The cancellation of one CoroutineJob, which it names in job.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class JobCancellation extends CancellationException {
    public final CoroutineJob job;

    public JobCancellation(CoroutineJob job) {
        super("Job was cancelled");
        this.job = job;
    }
}
