/*
 * Called with the task once it has ended, whether it succeeded or failed.
 */
package unnamed;

public interface CompletionListener {
    void onComplete(PendingTask task);
}
