/*
 * The reply to one method call: exactly one of success, error or notImplemented is called, once.
 */
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
