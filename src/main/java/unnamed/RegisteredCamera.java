/*
 * A camera held by the CameraRegistry (the host's camera); release closes it, and the returned
 * future completes once it is released.
 */
package unnamed;

public interface RegisteredCamera {
    ResultFuture release();
}
