/*
 * Stand-in for outside code not served here (Flutter's engine): the texture registry's surface
 * producer, with only the members this project calls.
 */
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {

    /** A Flutter texture backed by a surface that native code draws into. */
    interface SurfaceProducer {
        void setCallback(Callback callback);

        void setSize(int width, int height);

        Surface getSurface();

        /** Told about the surface's lifecycle. */
        interface Callback {
            /** The surface is about to be destroyed; stop drawing into it. */
            void onSurfaceCleanup();
        }
    }
}
