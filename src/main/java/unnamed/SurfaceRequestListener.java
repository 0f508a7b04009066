/*
 * Answers a camera preview's request for a surface to draw into.
 */
package unnamed;

public interface SurfaceRequestListener {
    void bindSurface(PreviewSurfaceRequest request);
}
