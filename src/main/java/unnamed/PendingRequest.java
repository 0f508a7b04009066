/*
 * A submitted capture request waiting for its result; completion settles when the camera
 * reports it.
 */
package unnamed;

import java.util.concurrent.CompletableFuture;

public final class PendingRequest {
    public final int requestNumber;
    public final CompletableFuture<Object> completion = new CompletableFuture<>();

    public PendingRequest(int requestNumber) {
        this.requestNumber = requestNumber;
    }
}
