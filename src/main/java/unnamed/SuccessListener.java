/*
 * Receives the result of a task that succeeded.
 */
package unnamed;

public interface SuccessListener {
    void deliverResult(Object result);
}
