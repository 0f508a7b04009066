/*
 * Pending capture requests in submission order (rising request numbers).
 */
package unnamed;

import java.util.ArrayList;

public final class RequestDeque extends ArrayList<PendingRequest> {
    public PendingRequest first() {
        return get(0);
    }
}
