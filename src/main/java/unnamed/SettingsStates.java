/*
 * Play services' report of which location sources the device can use.
 */
package unnamed;

public final class SettingsStates {
    public final boolean gpsUsable;
    public final boolean networkLocationUsable;

    public SettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }
}
