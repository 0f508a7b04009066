/*
 * A pending "is the location service enabled" call: the method result that the check answers.
 */
package unnamed;

public final class ServiceCheckRequest {
    public final MethodResult result;

    public ServiceCheckRequest(MethodResult result) {
        this.result = result;
    }
}
