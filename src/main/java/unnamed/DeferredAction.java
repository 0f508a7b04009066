/*
 * A scheduler operation held for the serial executor. Kind 9, the only one: the UPDATE of unique
 * periodic work, which gives the work with the request's id the new request (WorkScheduler.update).
 */
package unnamed;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final WorkScheduler scheduler;
    public final WorkRequest request;

    public DeferredAction(int kind, WorkScheduler scheduler, WorkRequest request) {
        this.kind = kind;
        this.scheduler = scheduler;
        this.request = request;
    }

    @Override
    public void run() {
        scheduler.update(request);
    }
}
