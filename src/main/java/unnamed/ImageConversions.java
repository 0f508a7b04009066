/*
 * Converts a camera frame's YUV_420_888 image to an ARGB bitmap (full-range BT.601), honouring each
 * plane's row and pixel stride; chroma is sampled at half resolution.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Every pixel reads its luma at full resolution and its chroma from the one sample that covers its
 * 2x2 block, then converts to RGB and packs the result row by row into the array the bitmap is
 * built from.
 */
public final class ImageConversions {
    private ImageConversions() {}

    public static Bitmap toBitmap(AnalyzedImage frame) {
        Image image = frame.delegate.getImage();
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each offset is row times row stride plus column times pixel stride, so padded
                // rows and interleaved chroma planes with a pixel stride of 2 are read correctly;
                // & 0xff turns the signed byte into 0..255.
                int luma = yBuffer.get(y * planes[0].getRowStride() + x * planes[0].getPixelStride()) & 0xff;
                // Halving both coordinates means pixels with x 4 or 5 and y 6 or 7 all read chroma
                // sample (2, 3); subtracting 128 centres chroma on zero.
                int u = (uBuffer.get(y / 2 * planes[1].getRowStride() + x / 2 * planes[1].getPixelStride()) & 0xff) - 128;
                int v = (vBuffer.get(y / 2 * planes[2].getRowStride() + x / 2 * planes[2].getPixelStride()) & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344136f * u - 0.714136f * v);
                int b = clamp(luma + 1.772f * u);
                pixels[y * width + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Rounds first, then clips into 0..255, so 300.4 becomes 255 and -3.2 becomes 0.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
