/*
 * The host's capture request: get returns the value set for a key (CaptureKeys), or null.
 */
package unnamed;

public interface CaptureRequestInfo {
    Object get(Object key);
}
