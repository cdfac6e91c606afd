/*
 * Checks that bytes2Bitmap reads each supported layout from the right offsets by decoding 2×2
 * frames and sampling pixel (1, 1).
 */
package com.alrodor.identity.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    /** Y 100, U 50, V 200 as RGB; U and V swapped would give no red. */
    private static final int COLOUR = 0xFFC94B00;

    @Test
    public void eachCodeReadsItsLayout() {
        byte y = 100;
        byte u = 50;
        byte v = (byte) 200;
        // In a 2×2 frame each chroma plane is one byte, so every YUV layout reduces to a byte pair
        // after the four Y bytes; only the order of u and v tells the codes apart.
        assertEquals(COLOUR, pixel(new byte[]{y, y, y, y, v, u}, 0));
        assertEquals(COLOUR, pixel(new byte[]{y, y, y, y, u, v}, 1));
        assertEquals(COLOUR, pixel(new byte[]{y, y, y, y, u, v}, 2));
        assertEquals(COLOUR, pixel(new byte[]{y, y, y, y, v, u}, 3));
        byte[] rgba = new byte[16];
        for (int p = 0; p < 16; p += 4) {
            // Red 0xC9, green 0x4B, blue 0 and alpha 0xFF give the expected colour read straight
            // as RGBA.
            rgba[p] = (byte) 0xC9;
            rgba[p + 1] = 0x4B;
            rgba[p + 3] = (byte) 0xFF;
        }
        assertEquals(COLOUR, pixel(rgba, 4));
        // Gray 100 is 0x64 in each channel, with full alpha.
        assertEquals(0xFF646464, pixel(new byte[]{y, y, y, y}, 6));
        // Code 5 has no layout and returns null before any byte is read.
        assertNull(BitmapUtil.bytes2Bitmap(new byte[6], 2, 2, 5));
    }

    private static int pixel(byte[] data, int code) {
        return BitmapUtil.bytes2Bitmap(data, 2, 2, code).getPixel(1, 1);
    }
}
