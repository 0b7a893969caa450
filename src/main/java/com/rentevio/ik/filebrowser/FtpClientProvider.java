package com.rentevio.ik.filebrowser;

import it.sauronsoftware.ftp4j.FTPClient;

/**
 * Hands out the one FTP client that all FTP browsers share.
 */
final class FtpClientProvider {
	/**
	 * Built once with the class; every call returns this same shared instance.
	 */
	private static final FTPClient CLIENT = new FTPClient();

	static FTPClient getClient() {
		return CLIENT;
	}
}
