/*
 * Holds the Android NetworkRequest that work constraints may name; null when the constraints
 * only give a NetworkCondition.
 */
package unnamed;

import android.net.NetworkRequest;

public final class NetworkRequestWrapper {
    public final NetworkRequest request;

    public NetworkRequestWrapper(NetworkRequest request) {
        this.request = request;
    }
}
