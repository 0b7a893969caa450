package com.rentevio.ik.filebrowser;

/** A transfer from the remote to this device. */
public abstract class DownloadTask extends FileTask {
}
