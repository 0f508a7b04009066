/*
 * The network that a work request needs before it may run, checked against the active network
 * that ConnectivityManager reports.
 */
package unnamed;

import android.net.ConnectivityManager;

public enum NetworkCondition {
    NOT_REQUIRED,
    CONNECTED,
    UNMETERED;

    public boolean isMet(ConnectivityManager connectivity) {
        if (this == NOT_REQUIRED) {
            return true;
        }
        var info = connectivity.getActiveNetworkInfo();
        return info != null
                && info.isConnected()
                && (this == CONNECTED || !connectivity.isActiveNetworkMetered());
    }
}
