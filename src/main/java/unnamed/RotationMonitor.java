/*
 * Follows the device rotation through an orientation listener and tells its listeners;
 * lastRotation is -1 while the rotation is unknown. Fields are guarded by lock.
 */
package unnamed;

import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

public final class RotationMonitor {
    public final Object lock = new Object();
    public final OrientationEventListener orientationListener;
    public final List<IntConsumer> listeners = new ArrayList<>();
    public int lastRotation = -1;

    public RotationMonitor(OrientationEventListener orientationListener) {
        this.orientationListener = orientationListener;
    }
}
