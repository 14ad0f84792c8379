/*
 * Blurs a bitmap on the CPU, one pixel at a time. Each output pixel is the weighted average of its
 * 3x3 neighbourhood. Edge pixels reuse the nearest row or column for neighbours outside the
 * bitmap.
 */
package com.hf.rain.utils;

import android.graphics.Bitmap;

public class FastBlur {

    private static final int[] KERNEL = { 1, 2, 1, 2, 4, 2, 1, 2, 1 };

    /**
     * Blurs with a 3x3 weighted kernel (weights sum to 16), edges clamped, each ARGB channel
     * apart. Returns a new ARGB_8888 bitmap; the given one is left as it is.
     */
    public static Bitmap blurImageAmeliorate(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] src = new int[w * h];
        int[] dst = new int[w * h];
        bmp.getPixels(src, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, k = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    // Clamps the row to the bitmap: at y 0, dy -1 reads row 0 again, so the edge
                    // row counts twice.
                    int yy = Math.min(Math.max(y + dy, 0), h - 1);
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = Math.min(Math.max(x + dx, 0), w - 1);
                        int c = src[yy * w + xx];
                        // k walks the nine weights row by row, in the same order as the dy and dx
                        // loops.
                        int weight = KERNEL[k++];
                        // The unsigned shift keeps alpha 0..255; a signed shift would make alpha
                        // above 127 negative.
                        a += (c >>> 24) * weight;
                        r += ((c >> 16) & 0xff) * weight;
                        g += ((c >> 8) & 0xff) * weight;
                        b += (c & 0xff) * weight;
                    }
                }
                // The shift by 4 divides by the weight sum of 16. Each sum is at most 255 * 16, so
                // each channel stays within 8 bits.
                dst[y * w + x] = ((a >> 4) << 24) | ((r >> 4) << 16) | ((g >> 4) << 8) | (b >> 4);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(dst, 0, w, 0, 0, w, h);
        return result;
    }

}
