/*
 * Owns the worker that OutboxSyncLambda hands its item to.
 */
package unnamed;

public final class OutboxOwner {
    public final OutboxWorker worker;

    public OutboxOwner(OutboxWorker worker) {
        this.worker = worker;
    }
}
