package com.alrodor.identity.base.utils;

import android.graphics.Bitmap;

public class BitmapUtil {

    /**
     * Converts a frame's bytes to an ARGB bitmap. The codes and their layouts:
     * <ul>
     * <li>0: NV21, Y plane then interleaved V, U (the camera preview default)</li>
     * <li>1: NV12, Y plane then interleaved U, V</li>
     * <li>2: I420, Y plane, then the U plane, then the V plane</li>
     * <li>3: YV12, Y plane, then the V plane, then the U plane</li>
     * <li>4: RGBA_8888, four bytes a pixel</li>
     * <li>6: GRAY8, one luminance byte a pixel</li>
     * </ul>
     * Any other code gives null.
     */
    public static Bitmap bytes2Bitmap(byte[] data, int width, int height, int code) {
        // Codes 5 and 7 upward give null before data is read.
        if (code < 0 || code > 4 && code != 6) {
            return null;
        }
        // data must hold size bytes of luma plus size / 2 of chroma for codes 0 to 3, or size * 4
        // for code 4; shorter arrays throw.
        int size = width * height;
        int[] argb = new int[size];
        for (int p = 0; p < size; p++) {
            int x = p % width;
            int y = p / width;
            // Each 2 by 2 block shares one chroma pair; in a 4x4 frame pixel (3, 2) reads offset
            // 16 + 1*4 + 2 = 22.
            int interleaved = size + (y / 2) * width + (x & ~1);
            // Each chroma plane is width / 2 a row; pixel (3, 2) of 4x4 is at 16 + 1*2 + 1 = 19,
            // and the second plane starts size / 4 later.
            int planar = size + (y / 2) * (width / 2) + x / 2;
            int a = 0xFF, r, g, b;
            if (code == 4) {
                a = data[p * 4 + 3] & 0xFF;
                r = data[p * 4] & 0xFF;
                g = data[p * 4 + 1] & 0xFF;
                b = data[p * 4 + 2] & 0xFF;
            } else if (code == 6) {
                r = g = b = data[p] & 0xFF;
            } else {
                int u = code == 0 ? data[interleaved + 1] : code == 1 ? data[interleaved]
                        : code == 2 ? data[planar] : data[planar + size / 4];
                int v = code == 0 ? data[interleaved] : code == 1 ? data[interleaved + 1]
                        : code == 2 ? data[planar + size / 4] : data[planar];
                // BT.601 full range
                float luma = data[p] & 0xFF;
                // Java bytes are signed; & 0xFF gives 0 to 255 before centring on 128.
                float cb = (u & 0xFF) - 128;
                float cr = (v & 0xFF) - 128;
                // Y 100, U 50, V 200: cr 72, cb -78, so r 201, g 75, b -38 clamped to 0, which is
                // 0xFFC94B00.
                r = clamp(luma + 1.402f * cr);
                g = clamp(luma - 0.344f * cb - 0.714f * cr);
                b = clamp(luma + 1.772f * cb);
            }
            argb[p] = a << 24 | r << 16 | g << 8 | b;
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Rounds, then saturates to 0 to 255 so an overflowing sum cannot spill into the next channel.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
