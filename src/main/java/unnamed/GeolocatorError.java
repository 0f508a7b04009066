/*
 * Location errors reported to the Flutter side: toString is the error code, toDescription the
 * text shown with it.
 */
package unnamed;

public enum GeolocatorError {
    locationServicesDisabled("LOCATION_SERVICES_DISABLED", "The location service on the device is disabled."),
    errorWhileAcquiringPosition("ERROR_WHILE_ACQUIRING_POSITION",
            "An unexpected error occurred while trying to acquire the device's position.");

    private final String code;
    private final String description;

    GeolocatorError(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String toDescription() {
        return description;
    }

    @Override
    public String toString() {
        return code;
    }
}
