/*
 * A small task backed by a Guava future: completed once with setResult or setException; success,
 * failure and completion listeners run on their executor, in the order they were added, once the
 * task has ended (at once if it already has).
 */
package unnamed;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;

public final class TaskState implements PendingTask {
    private final SettableFuture<Object> future = SettableFuture.create();
    private volatile Exception exception;

    public void setResult(Object result) {
        future.set(result);
    }

    public void setException(Exception failure) {
        exception = failure;
        future.setException(failure);
    }

    public void addSuccessListener(TaskExecutor executor, SuccessListener listener) {
        future.addListener(() -> {
            if (exception == null) {
                listener.deliverResult(getResult());
            }
        }, executor);
    }

    public void addFailureListener(TaskExecutor executor, FailureListener listener) {
        future.addListener(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        }, executor);
    }

    public void addCompleteListener(TaskExecutor executor, CompletionListener listener) {
        future.addListener(() -> listener.onComplete(this), executor);
    }

    @Override
    public boolean isSuccessful() {
        return future.isDone() && exception == null;
    }

    @Override
    public Object getResult() {
        return Futures.getUnchecked(future);
    }
}
