package com.alrodor.identity.platform.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /**
     * Copies the named asset into the files dir under the same name; a missing asset throws.
     */
    public static boolean copyAssetToLocalFile(Context context, String assetName) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            // REPLACE_EXISTING overwrites an earlier copy; an assetName with folders needs those
            // folders to exist under the files dir.
            Files.copy(in, new File(context.getFilesDir(), assetName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Always true; every failure throws instead.
        return true;
    }
}
