/*
 * Runs the tasks given to it one at a time, in the order given, on a backing executor.
 */
package unnamed;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

public final class SerialTaskExecutor implements Executor {
    private final Executor tasks;

    public SerialTaskExecutor(Executor backing) {
        tasks = MoreExecutors.newSequentialExecutor(backing);
    }

    @Override
    public void execute(Runnable task) {
        tasks.execute(task);
    }
}
