package com.rentevio.smartclass.teacher.files;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.smartclass.teacher.App;

import java.io.File;

public final class FileOpener {
    /**
     * These File objects are built once when the class loads, from App.getDataDirectory(). Nothing
     * here creates the directories on disk.
     */
    public static final File screenRecordDir = new File(App.getDataDirectory(), "ScreenRecords");
    public static final File drawingDir = new File(App.getDataDirectory(), "Drawings");
    public static final File downloadDir = new File(App.getDataDirectory(), "Download");
    public static final File avatarDir = new File(App.getDataDirectory(), "Avatar");
    public static final File tempDir = new File(App.getDataDirectory(), ".temp");
    public static final File uuidFile = new File(App.getDataDirectory(), ".uuid");

    public static String getMimeType(Uri uri) {
        // For example, the segment "Report.PDF" gives "pdf", which maps to "application/pdf".
        return getMimeType(getExtension(uri.getLastPathSegment()));
    }

    private static String getExtension(final String name) {
        if (name != null) {
            int i = name.lastIndexOf('.');
            if (i != -1) {
                return name.substring(i + 1).toLowerCase();
            }
        }
        return "";
    }

    public static void open(final Context ctx, final Uri uri) {
        final String extension = getExtension(uri.getLastPathSegment());
        openWithMimeType(ctx, uri, getMimeType(extension));
    }

    private static void openWithMimeType(final Context ctx, final Uri uri, final String mimeType) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, mimeType);

        // 在 7.0 以上版本中。需要使用 FileProvider 解析 file://
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && "file".equals(uri.getScheme())) {
            final String authority = ctx.getApplicationContext().getPackageName() + ".fileprovider";
            intent.setDataAndType(FileProvider.getUriForFile(ctx, authority, new File(uri.getPath())), mimeType);
            // Without this read grant, the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (!(ctx instanceof Activity)) {
            // Starting an activity from a non-Activity context, such as the application context,
            // requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // If no installed app handles the type, a toast is shown instead of letting the exception
        // crash the caller.
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, R.string.file_is_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    private static final String[] imageExtensions = {
            "jpg", "png", "bmp", "gif",
    };

    private static final String[] audioExtensions = {
            "aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"
    };

    private static final String[] videoExtensions = {
            "mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"
    };

    private static final String[] documentExtensions = {
            "txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"
    };

    /**
     * The match is exact and case-sensitive, which relies on getExtension having already
     * lowercased its input.
     */
    private static boolean contains(final String[] arr, String extension) {
        for (final String e : arr) {
            if (e.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    private static String getMimeType(final String extension) {
        if (extension.equals("apk")) {
            return "application/vnd.android.package-archive";
        } else if (extension.equals("zip")) {
            return "application/zip";
        } else if (extension.equals("rar")) {
            return "application/x-rar-compressed";
        } else if (extension.equals("pdf")) {
            return "application/pdf";
        } else if (extension.equals("xps")) {
            return "application/vnd.ms-xpsdocument";
        } else if (extension.equals("doc") || extension.equals("docx")) {
            return "application/msword";
        } else if (extension.equals("ppt") || extension.equals("pptx")) {
            return "application/mspowerpoint";
        } else if (extension.equals("xls") || extension.equals("xlsx")) {
            return "application/vnd.ms-excel";
        } else if (extension.equals("txt") || extension.equals("html")) {
            return "text/plain";
        } else if (extension.equals("rtf")) {
            return "text/rtf";
        } else if (extension.equals("swf")) {
            return "application/x-shockwave-flash";
        } else if (contains(videoExtensions, extension)) { // 音视频文件
            return "video/*";
        } else if (contains(audioExtensions, extension)) {
            return "audio/*";
        } else if (contains(imageExtensions, extension)) {
            return "image/*";
        } else {
            return "*/*";
        }
    }
}
