/*
 * Makes a colour-inverted copy of a bitmap (alpha kept), so that light codes on a dark background
 * can be scanned.
 */
package unnamed;

import android.graphics.Bitmap;

public final class BitmapInverter {
    private BitmapInverter() {}

    public static Bitmap invert(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] ^= 0x00ffffff;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
