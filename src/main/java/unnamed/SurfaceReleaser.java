/*
 * Releases a preview surface once the camera reports it is done with it (whatever the result).
 * Kind 1 is the only kind.
 */
package unnamed;

import android.view.Surface;

import java.util.function.Consumer;

public final class SurfaceReleaser implements Consumer<Object> {
    private final Surface surface;

    public SurfaceReleaser(int kind, Surface surface) {
        this.surface = surface;
    }

    @Override
    public void accept(Object result) {
        surface.release();
    }
}
