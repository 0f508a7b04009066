/*
 * The camera library's running state that shutdown takes apart: tasks not yet run, the rotation
 * monitor (created only when first used), the camera registry, and the executor that finishes
 * shutdown.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import kotlin.Lazy;

public final class CameraRuntime {
    public final PendingTasks pendingTasks = new PendingTasks();
    public final Lazy<RotationMonitor> rotationMonitor;
    public final CameraRegistry cameraRegistry;
    public final Executor executor;

    public CameraRuntime(Lazy<RotationMonitor> rotationMonitor, CameraRegistry cameraRegistry, Executor executor) {
        this.rotationMonitor = rotationMonitor;
        this.cameraRegistry = cameraRegistry;
        this.executor = executor;
    }

    /** Scheduled tasks that have not run yet. */
    public static final class PendingTasks {
        public final List<Future<?>> tasks = new ArrayList<>();

        public synchronized void cancelAll() {
            for (Future<?> task : tasks) {
                task.cancel(false);
            }
            tasks.clear();
        }
    }
}
