/*
 * Owns the worker that OutboxSyncLambda hands its item to.
 */
package unnamed;

public final class OutboxOwner {
    public final Object worker;

    public OutboxOwner(Object worker) {
        this.worker = worker;
    }
}
