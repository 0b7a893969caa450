package com.rentevio.common.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File reading, writing and media-scan helpers. Failures are logged and reported by the return
 * value (null or false), never thrown.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * @return the whole file as UTF-8 text, or null when it can't be read
     */
    public static String readTextFile(File file) {
        byte[] data = readBytes(file);
        return data == null ? null : new String(data, java.nio.charset.Charset.forName("UTF-8"));
    }

    public static String readTextFile(String path) {
        return path == null ? null : readTextFile(new File(path));
    }

    /**
     * @return the file's bytes, or null when it is missing or can't be read
     */
    public static byte[] readBytes(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Replaces the file's content, making its folder first when needed.
     */
    public static boolean writeBytes(File file, byte[] data) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    public static void scanMediaFile(Context context, File file) {
        scanMediaUri(context, Uri.fromFile(file));
    }

    public static void scanMediaUri(Context context, Uri uri) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * Touches the named file in the folder and in each of its direct subfolders: a missing file
     * is created empty, an existing one gets the current time; each is handed to the media
     * scanner, so the folders show up in apps that list media.
     *
     * @return false when one of the files could not be made
     */
    public static boolean touchFileInDirs(Context context, File dir, String name) {
        boolean done = touchFile(context, new File(dir, name));
        File[] subDirs = dir.listFiles();
        if (subDirs != null) {
            for (File sub : subDirs) {
                if (sub.isDirectory()) {
                    done &= touchFile(context, new File(sub, name));
                }
            }
        }
        return done;
    }

    private static boolean touchFile(Context context, File file) {
        try {
            if (file.exists() ? !file.setLastModified(System.currentTimeMillis()) : !file.createNewFile()) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        scanMediaFile(context, file);
        return true;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
