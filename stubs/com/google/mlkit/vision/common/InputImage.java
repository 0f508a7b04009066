/*
 * Stand-in for outside code not served here (ML Kit's input image): holds a frame's luminance for
 * the barcode scanner stand-in, made from a bitmap or from a YUV media image's Y plane. The
 * rotation is not kept: the decoder finds codes in any orientation.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

public final class InputImage {
    public final LuminanceSource luminance;

    private InputImage(LuminanceSource luminance) {
        this.luminance = luminance;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new InputImage(new RGBLuminanceSource(width, height, pixels));
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luma[y * width + x] = plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        return new InputImage(new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false));
    }
}
