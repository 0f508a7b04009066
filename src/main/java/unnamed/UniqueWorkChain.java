/*
 * Requests to run one after another under a unique name; enqueue() hands them to the scheduler,
 * whose policy decides what happens to pending work of the same name.
 */
package unnamed;

import java.util.List;

public final class UniqueWorkChain {
    public final WorkScheduler scheduler;
    public final String name;
    public final UniqueWorkPolicy policy;
    public final List<? extends WorkRequest> requests;

    public UniqueWorkChain(
            WorkScheduler scheduler, String name, UniqueWorkPolicy policy, List<? extends WorkRequest> requests) {
        this.scheduler = scheduler;
        this.name = name;
        this.policy = policy;
        this.requests = requests;
    }

    public void enqueue() {
        OperationLauncher.launch(
                scheduler.config.tracer,
                "enqueueUnique_" + name,
                scheduler.taskExecutor.serialExecutor,
                () -> scheduler.enqueueUnique(name, policy, requests));
    }
}
