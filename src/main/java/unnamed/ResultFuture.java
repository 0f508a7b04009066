/*
 * A future of the camera pieces (a camera's release, the registry's deinit): a Guava
 * ListenableFuture, so listeners run on the executor given to addListener once it completes.
 */
package unnamed;

import com.google.common.util.concurrent.ListenableFuture;

public interface ResultFuture extends ListenableFuture<Object> {
}
