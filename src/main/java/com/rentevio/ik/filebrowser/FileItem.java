package com.rentevio.ik.filebrowser;

import android.net.Uri;

import java.util.Comparator;

/**
 * One row of a file browser: a local or FTP entry, known only by its Uri. Two items are equal when
 * their Uris are, so selection survives the new items of a reload.
 */
public class FileItem {

	/**
	 * Folders first, then by name, ignoring case.
	 */
	public static class FileComparator implements Comparator<FileItem> {
		@Override
		public int compare(FileItem a, FileItem b) {
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			// Names differing only in case compare equal.
			return a.getName().compareToIgnoreCase(b.getName());
		}
	}

	/** 字节数 */
	public long size;
	/** 文件夹的子项数，文件为1 */
	public int childCount;
	/** 0 = unknown */
	public long lastModified;

	private Uri uri;
	private final boolean directory;
	private boolean selected;

	public FileItem(Uri uri, boolean isDirectory) {
		this.uri = uri;
		this.directory = isDirectory;
	}

	/**
	 * The Uri's last path segment, for file:// and ftp:// Uris alike.
	 */
	public String getName() {
		String name = uri.getLastPathSegment();
		// A Uri with no path segments gives an empty name.
		return name != null ? name : "";
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		// Equality and hash follow the Uri, so an item held in a hash set or used as a map key
		// must be taken out before this changes it.
		this.uri = uri;
	}

	public Uri getPreviewUri() {
		return uri;
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object o) {
		// Only the Uri counts; selection and the directory flag are ignored.
		return o instanceof FileItem && uri.equals(((FileItem) o).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}
}
