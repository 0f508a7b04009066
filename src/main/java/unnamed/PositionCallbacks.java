/*
 * The location plugin's receiver of positions and of location errors.
 */
package unnamed;

import android.location.Location;

public interface PositionCallbacks {
    void onPosition(Location location);

    void onError(GeolocatorError error);
}
