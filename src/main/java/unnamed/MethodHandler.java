/*
 * Answers the method calls that arrive on the channel.
 */
package unnamed;

public interface MethodHandler {
    void handleMethodCall(MethodCall call, MethodResult result);
}
