package com.rentevio.ik.filebrowser;

/**
 * Hands out the one FTP client that all FTP browsers share.
 */
final class FtpClientProvider {
	private static final a.a.a.b_2 CLIENT = new a.a.a.b_2();

	static a.a.a.b_2 getClient() {
		return CLIENT;
	}
}
