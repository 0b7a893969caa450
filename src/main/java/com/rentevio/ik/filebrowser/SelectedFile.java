package com.rentevio.ik.filebrowser;

import android.net.Uri;

/**
 * A detached copy of a selected FileItem, as FileBrowserFragment.getSelectedFiles hands it out.
 */
public class SelectedFile {
	public final Uri uri;
	public final boolean isDirectory;
	/**
	 * The constructor sets only uri and isDirectory; size and childCount start at 0.
	 */
	public long size;
	public int childCount;

	public SelectedFile(Uri uri, boolean isDirectory) {
		this.uri = uri;
		this.isDirectory = isDirectory;
	}
}
