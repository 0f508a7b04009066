/*
 * The cameras in use, by id. On shutdown they move to releasingCameras until each release has
 * finished; the deinit future, whose completer is kept here, completes when the last one has.
 * All fields are guarded by lock.
 */
package unnamed;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CameraRegistry {
    public final Object lock = new Object();
    public final Map<String, RegisteredCamera> cameras = new LinkedHashMap<>();
    public final Set<RegisteredCamera> releasingCameras = new HashSet<>();
    public ResultFuture deinitFuture;
    public FutureCompleter deinitCompleter;
}
