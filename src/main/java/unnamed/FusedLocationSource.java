/*
 * The location plugin's source of position updates: once the settings check allows it,
 * requestUpdates starts updates from Android's LocationManager (GPS when enabled, else the network
 * provider) and hands each position to the callbacks on the main thread.
 */
package unnamed;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

public final class FusedLocationSource {
    private final LocationManager manager;
    private final PositionCallbacks callbacks;
    /** The options of the update request waiting for the settings check. */
    public Options pendingOptions;

    public FusedLocationSource(Context context, PositionCallbacks callbacks) {
        this.manager = context.getSystemService(LocationManager.class);
        this.callbacks = callbacks;
    }

    public void requestUpdates(Options options) {
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            callbacks.onError(GeolocatorError.locationServicesDisabled);
            return;
        }
        manager.requestLocationUpdates(provider, options.intervalMs, options.minDistanceMeters,
                callbacks::onPosition, Looper.getMainLooper());
    }

    /** How often (milliseconds) and after how much movement (metres) a new position is wanted. */
    public static final class Options {
        public final long intervalMs;
        public final float minDistanceMeters;

        public Options(long intervalMs, float minDistanceMeters) {
            this.intervalMs = intervalMs;
            this.minDistanceMeters = minDistanceMeters;
        }
    }
}
