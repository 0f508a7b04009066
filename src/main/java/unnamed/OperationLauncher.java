/*
 * Runs a scheduler operation on an executor (the scheduler's serial one), as a trace section
 * named by its label.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class OperationLauncher {
    private OperationLauncher() {
    }

    public static void launch(WorkScheduler.Tracer tracer, String label, Executor executor, Runnable action) {
        executor.execute(() -> {
            tracer.begin(label);
            try {
                action.run();
            } finally {
                tracer.end();
            }
        });
    }
}
