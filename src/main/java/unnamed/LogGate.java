/*
 * Whether the camera library's errors (tag "CXCP") are logged.
 */
package unnamed;

import android.util.Log;

public final class LogGate {
    private LogGate() {}

    public static boolean isErrorEnabled() {
        return Log.isLoggable("CXCP", Log.ERROR);
    }
}
