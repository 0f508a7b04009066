/*
 * The future that a worker's startWork and stopWork return: its result says whether the work
 * succeeded, wants another run after the backoff, or failed.
 */
package unnamed;

import com.google.common.util.concurrent.AbstractFuture;

public final class WorkFuture extends AbstractFuture<WorkFuture.Result> {
    public enum Result { SUCCESS, RETRY, FAILURE }

    @Override
    public boolean set(Result result) {
        return super.set(result);
    }
}
