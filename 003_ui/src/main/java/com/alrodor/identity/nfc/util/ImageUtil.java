package com.alrodor.identity.nfc.util;

import android.graphics.Bitmap;

public class ImageUtil {

    static final int SCALED_WIDTH = 480;

    /**
     * The image scaled to SCALED_WIDTH wide, keeping its aspect; null stays null.
     */
    public static Bitmap scaleImage(Bitmap image) {
        if (image == null) {
            return null;
        }
        // Integer maths: 640 x 480 gives 480 x 360. The max keeps at least one row for very wide
        // images. A zero width throws ArithmeticException.
        int height = Math.max(1, image.getHeight() * SCALED_WIDTH / image.getWidth());
        return Bitmap.createScaledBitmap(image, SCALED_WIDTH, height, true);
    }
}
