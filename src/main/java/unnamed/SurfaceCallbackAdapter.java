/*
 * Ties a Flutter surface producer to the preview request using its surface: when Flutter cleans
 * the surface up, the request is invalidated so the camera asks for a new one.
 */
package unnamed;

import io.flutter.view.TextureRegistry;

public final class SurfaceCallbackAdapter implements TextureRegistry.SurfaceProducer.Callback {
    private final PreviewSurfaceRequest request;

    public SurfaceCallbackAdapter(PreviewSurfaceRequest request) {
        this.request = request;
    }

    @Override
    public void onSurfaceCleanup() {
        request.invalidate();
    }
}
