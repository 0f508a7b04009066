/*
 * Play services' reply to a location settings check (handed in by the host); states may be
 * missing.
 */
package unnamed;

public final class LocationSettingsReply {
    public final SettingsResult settingsResult;

    public LocationSettingsReply(SettingsStates states) {
        settingsResult = new SettingsResult(states);
    }

    public static final class SettingsResult {
        public final SettingsStates states;

        SettingsResult(SettingsStates states) {
            this.states = states;
        }
    }
}
