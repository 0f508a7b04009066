/*
 * Releases a preview surface once the camera reports it is done with it (whatever the result).
 */
package unnamed;

import android.view.Surface;

import java.util.function.Consumer;

public final class SurfaceReleaser implements Consumer<Object> {
    private final Surface surface;

    public SurfaceReleaser(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void accept(Object result) {
        surface.release();
    }
}
