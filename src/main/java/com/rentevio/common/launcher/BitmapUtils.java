package com.rentevio.common.launcher;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Writes the bitmap as dir/name plus the format's extension, making dir when needed.
     *
     * @return the written file, or null when it could not be written
     */
    public static File saveBitmap(Bitmap bitmap, File dir, String name, Bitmap.CompressFormat format) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String ext = format == Bitmap.CompressFormat.PNG ? ".png"
                : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File file = new File(dir, name + ext);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(format, 90, out)) {
                file.delete();
                return null;
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
