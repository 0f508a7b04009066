/*
 * A camera preview's request for a surface (the host's camera hands it in): the resolution it
 * will draw at, where to provide the surface, and invalidate to ask for a new request when the
 * surface goes away.
 */
package unnamed;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public abstract class PreviewSurfaceRequest {
    public final Size resolution;

    protected PreviewSurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    /** Gives the camera the surface; releaser runs on executor once the camera no longer uses it. */
    public abstract void provideSurface(Surface surface, Executor executor, Consumer<Object> releaser);

    public abstract void invalidate();
}
