/*
 * Saves a Bitmap as a PNG file at a given path, creating any missing folders.
 */
package com.ralveto.it.gjzxApp.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Writes the bitmap as PNG to path, making its folders first, and returns the file.
     */
    public static File saveBitmapFile(Bitmap bitmap, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A write error is logged, not thrown, and the same File is returned either way.
            e.printStackTrace();
        }
        return file;
    }
}
