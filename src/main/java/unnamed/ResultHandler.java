/*
 * Receives a task's result for CallbackRouter kinds without a dedicated target type.
 */
package unnamed;

public interface ResultHandler {
    void handle(Object result);
}
