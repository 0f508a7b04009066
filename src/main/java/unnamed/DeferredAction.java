/*
 * A scheduler operation held for the serial executor: the UPDATE of unique periodic work, which
 * gives the work with the request's id the new request (WorkScheduler.update).
 */
package unnamed;

public final class DeferredAction implements Runnable {
    public final WorkScheduler scheduler;
    public final WorkRequest request;

    public DeferredAction(WorkScheduler scheduler, WorkRequest request) {
        this.scheduler = scheduler;
        this.request = request;
    }

    @Override
    public void run() {
        scheduler.update(request);
    }
}
