/*
 * The outcome of an asynchronous task as its completion listeners read it.
 */
package unnamed;

public interface PendingTask {
    boolean isSuccessful();

    /** The task's result; read only after it has completed successfully. */
    Object getResult();
}
