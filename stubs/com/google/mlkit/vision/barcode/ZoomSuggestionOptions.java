/*
 * Stand-in for outside code not served here (ML Kit barcode scanning): only the zoom callback
 * through which the scanner asks the camera to zoom.
 */
package com.google.mlkit.vision.barcode;

public class ZoomSuggestionOptions {

    public interface ZoomCallback {
        /** Applies the zoom ratio; false when it could not be applied. */
        boolean setZoom(float ratio);
    }
}
