/*
 * Static helpers for the file browser that classify files by lower-case extension, which drives
 * the type icons, the MIME types and the media categories other classes use. The four extension
 * arrays are matched exactly through contains, so classification depends on getExtension lowering
 * the case first. Other helpers compute an MD5 hex string, sum sizes and start media scans over
 * directory trees, and open files or URIs in another app through an ACTION_VIEW intent.
 */
package com.rentevio.ik.filebrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.rentevio.remote.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class FileUtils {
    /** 图片扩展名 */
    public static final String[] IMAGE_EXTENSIONS = {"jpg", "png", "bmp", "gif"};

	/** 音频扩展名 */
    public static final String[] AUDIO_EXTENSIONS = {"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};

	/** 视频扩展名 */
    public static final String[] VIDEO_EXTENSIONS = {"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};

	/** 文档扩展名 */
    public static final String[] DOCUMENT_EXTENSIONS = {"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

    /**
     * Checks run in order, so specific icons win over categories: mp3 and mp4 get their own icons
     * before the audio and video lists are tried, and any extension starting with ppt or doc, such
     * as pptx or docx, gets that icon. ext must not be null; getExtension never returns null.
     */
    public static int getIconForExtension(String ext) {
        int icon;
        if (ext.equals("apk")) {
            icon = AppResources.Icons.icon_apk;
        } else if (ext.startsWith("ppt")) {
            icon = AppResources.Icons.icon_ppt;
        } else if (ext.startsWith("doc")) {
            icon = AppResources.Icons.icon_doc;
        } else if (ext.equals("pdf")) {
            icon = AppResources.Icons.icon_pdf;
		} else if (ext.equals("txt")) {
            icon = AppResources.Icons.icon_txt;
		} else if (ext.equals("mp3")) {
            icon = AppResources.Icons.icon_mp3;
        } else if (ext.equals("mp4")) {
            icon = AppResources.Icons.icon_mp4;
        } else if (contains(VIDEO_EXTENSIONS, ext)) {
            icon = AppResources.Icons.icon_video;
        } else if (contains(AUDIO_EXTENSIONS, ext)) {
            icon = AppResources.Icons.icon_audio;
        } else if (contains(IMAGE_EXTENSIONS, ext)) {
            icon = AppResources.Icons.icon_image;
        } else if (contains(DOCUMENT_EXTENSIONS, ext)) {
            icon = AppResources.Icons.icon_document;
        } else {
            icon = AppResources.Icons.icon_default;
        }
        return icon;
    }

    /**
     * 获取文件夹或文件的图标
     * @param file - 文件夹或文件
     * @return 图标的 resource id
     */
    public static int getFileIcon(FileItem file) {
        int icon;
        if (file.isDirectory()) {
            icon = AppResources.Icons.icon_folder;
        } else {
            // The extension is taken from the URI path, so FTP and local items are classified
            // alike; a path with no dot gives "" and the default icon.
            String ext = getExtension(file.getUri().getPath());
            icon = getIconForExtension(ext);
        }
        return icon;
    }

    /**
     * 计算文件的MD5
     * @param file - File
     * @return md5
     */
	public static String computeMd5(File file) {
		String md5 = null;
		// Directories and missing files give null without reading anything; read or algorithm
		// errors also give null.
		if (file.isFile()) {
			MessageDigest digest = null;
			byte[] buffer = new byte[1024];
			int len;
			try {
				digest = MessageDigest.getInstance("MD5");
				try (FileInputStream in = new FileInputStream(file)) {
					while ((len = in.read(buffer, 0, 1024)) != -1) {
						digest.update(buffer, 0, len);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return md5;
			}
			// Signum 1 keeps the digest positive, so the result is a lowercase hex string without
			// a sign.
			md5 = new BigInteger(1, digest.digest()).toString(16);
		}
		return md5;
	}

	/**
	 * 判断是否包含
	 * @param elems - 数组元素
	 * @param elem - 判断元素
	 * @return 是否包含
	 */
    public static boolean contains(String[] elems, String elem) {
		// Exact, case-sensitive match; a null elem returns false as long as the array holds no
		// null entries.
		boolean found = false;
		for (String el : elems) {
			if (el.equals(elem)) {
				found = true;
				break;
			}
		}
		return found;
	}

    /**
     * 分析文件的扩展名
     * @param fname - 文件路径
     * @return 扩展名
     */
	public static String getExtension(String fname) {
	    if (fname != null) {
            // Takes the text after the last dot and lowercases it, e.g. "clip.Final.MP4" gives
            // "mp4"; a trailing dot gives "".
            int i = fname.lastIndexOf('.');
            if (i != -1) {
                return fname.substring(i + 1).toLowerCase();
            }
        }
		return "";
	}

    public static long getSize(File path) {
        // Recurses into subdirectories; a directory that can't be listed adds 0 bytes, and a path
        // that is neither a file nor a directory gives 0.
        long size = 0;
        if (path.isFile()) {
            size += path.length();
        } else if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        size += files[i].length();
                    } else if (files[i].isDirectory()) {
                        size += getSize(files[i]);
                    }
                }
            }
        }
        return size;
    }

    public static void scanMedia(Context context, File path) {
        if (path.isFile()) {
            // Each file gets its own scan broadcast; directories are only walked and are never
            // broadcast themselves.
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(path));
            context.sendBroadcast(scanFileIntent);
        } else if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    scanMedia(context, files[i]);
                }
            }
        }
    }

	/**
	 * 根据文件路径和文件名获取对应的MIME TYPE
	 * @param fname - 文件名（包括扩展名）
	 * @return MIME TYPE
	 */
	public static String getMimeType(String fname) {
		String mimeType = null;
        String ext = getExtension(fname);
		if (ext.equals("apk")) {
			mimeType = "application/vnd.android.package-archive";
		} else if (ext.equals("zip")) {
			mimeType = "application/zip";
		} else if (ext.equals("rar")) {
			mimeType = "application/x-rar-compressed";
		} else if (ext.equals("pdf")) {
			mimeType = "application/pdf";
		} else if (ext.equals("xps")) {
			mimeType = "application/vnd.ms-xpsdocument";
		} else if (ext.equals("doc") || ext.equals("docx")) {
			mimeType = "application/msword";
		} else if (ext.equals("ppt") || ext.equals("pptx")) {
			mimeType = "application/mspowerpoint";
		} else if (ext.equals("xls") || ext.equals("xlsx")) {
			mimeType = "application/vnd.ms-excel";
		} else if (ext.equals("txt") || ext.equals("html")) {
			mimeType = "text/plain";
		} else if (ext.equals("rtf")) {
			mimeType = "text/rtf";
		} else if (ext.equals("swf")) {
			mimeType = "application/x-shockwave-flash";
		} else if (contains(VIDEO_EXTENSIONS, ext)) {
			mimeType = "video/*";
		} else if (contains(AUDIO_EXTENSIONS, ext)) {
			mimeType = "audio/*";
		} else if (contains(IMAGE_EXTENSIONS, ext)) {
			mimeType = "image/*";
		} else {
            mimeType = "*/*";
        }
		return mimeType;
	}

	/**
	 * 尝试使用外部程序打开文件
	 * @param context - Context
	 * @param file - File
	 */
	public static void openFile(Context context, File file) {
		openUri(context, Uri.fromFile(file));
	}

    /**
     * 尝试使用外部程序打开文件路径
     * @param context - Context
     * @param path    - 文件路径
     */
	public static void openPath(Context context, String path) {
		openFile(context, new File(path));
	}

	/**
	 * 尝试使用外部程序打开Uri
	 * @param context - Context
	 * @param uri - uri
	 */
	@SuppressWarnings("deprecation")
	public static void openUri(Context context, Uri uri) {
		// The MIME type comes from the last path segment before any FileProvider rewrite, so it
		// reflects the real file name.
		String mimeType = getMimeType(uri.getLastPathSegment());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(uri, mimeType);
		// From API 24 a file URI handed to another app throws FileUriExposedException, so file
		// URIs are rewritten to content URIs from the app's FileProvider and read access is
		// granted with the intent. The provider's authority must be the package name plus
		// ".fileprovider".
		if (Build.VERSION.SDK_INT > 23 && "file".equals(uri.getScheme())) {
			uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", new File(uri.getPath()));
            intent.setDataAndType(uri, mimeType);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// When no installed app handles the type, a toast is shown instead of an error.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
            Toast.makeText(context, AppResources.Strings.toast_cannot_open, Toast.LENGTH_SHORT).show();
		}
	}
}
