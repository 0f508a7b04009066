/*
 * Executors for task listeners: DEFAULT runs them on the main thread, like Play services tasks.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class ListenerExecutors {
    private ListenerExecutors() {}

    public static final TaskExecutor DEFAULT = command -> new Handler(Looper.getMainLooper()).post(command);
}
