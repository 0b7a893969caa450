/*
 * Lists directories of an FTP server for the file browser, using an FTPClient obtained from
 * FtpClientProvider. setServer stores the credentials and builds the ftp URL that every listed
 * item's URI starts from. ensureConnected opens the connection and logs in lazily before each
 * listing, and the connection is closed on a server change or on release. Files can be rebased
 * onto baseUri, so they open through another URI while folders keep their ftp URI.
 */
package com.rentevio.ik.filebrowser;

import android.net.Uri;
import android.util.Log;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FtpFileBrowser extends FileBrowserFragment {
	private FTPClient ftpClient;
    private Uri baseUri;
    private String username, password, host, ftpUrl;
    private int port;

    {
        // Runs on each construction; the client object itself comes from FtpClientProvider.
        ftpClient = FtpClientProvider.getClient();
    }

    private boolean ensureConnected() {
		boolean ok = true;
		// Only a disconnected client is connected; a connected one is taken to be logged in with
		// the current credentials, which setServer keeps true by disconnecting on any change.
		if (!ftpClient.isConnected()) {
            try {
                Log.d("ftp", "connect");
                ftpClient.connect(host, port);
                ftpClient.login(username, password);
            } catch (Exception e) {
                ok = false;
                e.printStackTrace();
            }
		}
		return ok;
	}

    public void setServer(String host, int port, String username, String password) {
        // Any missing value or a non-positive port clears the server settings and drops the
        // connection.
        if (host == null || port <= 0 || username == null || password == null) {
            disconnect();
            this.host = null;
            this.port = 0;
            this.username = null;
            this.password = null;
            this.ftpUrl = null;
        } else {
            // Unchanged settings keep the connection and skip the reload.
            if (!host.equals(this.host) || port != this.port || !username.equals(this.username) || !password.equals(this.password)) {
                disconnect();
                this.host = host;
                this.port = port;
                this.username = username;
                this.password = password;

                // Credentials are embedded, encoded, in every item URI built from ftpUrl.
                this.ftpUrl = String.format("ftp://%s:%s@%s:%d", Uri.encode(username), Uri.encode(password), host, port);

                if (isAttached() && isActive()) {
                    reloadCurrent();
                }
            }
        }
    }

	public void setBaseUri(String uri) {
        try {
            // A null or unparsable string leaves baseUri null, so file URIs stay ftp URIs.
            baseUri = uri != null ? Uri.parse(uri) : null;
        } catch (Exception e) {
            baseUri = null;
        }
	}

	@Override
	protected List<FileItem> listFiles(String path) {
        List<FileItem> list = null;
        int retry = 2;
        FTPFile[] ftpFiles;
        Uri fileUri;
        String dir = path;
        // At most two attempts are made; a failure disconnects, so the second attempt reconnects
        // and logs in again. The result is null if both fail or no connection can be made.
        while (retry-- > 0 && ensureConnected()) {
            try {
                // 获取FTP文件列表
                ftpClient.changeDirectory(dir);
                ftpFiles = ftpClient.list();
                // 转换为FileItem
                list = new ArrayList<FileItem>(ftpFiles.length);
                // The slash is added after changeDirectory so that joining a name gives one
                // separator; e.g. "/music" and "a b.mp3" become "/music/a%20b.mp3", because
                // encoding keeps the slashes.
                if (!dir.endsWith("/")) dir += "/";
                Uri baseUri = this.baseUri;
                for (FTPFile ftpFile : ftpFiles) {
                    // Names starting with a dot are hidden.
                    if (!ftpFile.getName().startsWith(".")) {
                        fileUri = Uri.parse(ftpUrl + Uri.encode(dir + ftpFile.getName(), "/"));
                        // 类型为1表示目录
                        FileItem item = new FileItem(fileUri, ftpFile.getType() == FTPFile.TYPE_DIRECTORY);
                        item.size = ftpFile.getSize();
                        if (!item.isDirectory() && baseUri != null) {
                            // Only files are rebased, using the item's encoded path, so folders
                            // still navigate over FTP.
                            item.setUri(Uri.withAppendedPath(baseUri, item.getUri().getEncodedPath()));
                        }
                        list.add(item);
                    }
                }
                Collections.sort(list, new FileItem.FileComparator());
                break;
            } catch (Exception e) {
                e.printStackTrace();
                disconnect();
            }
        }

        if (list != null) {
            Collections.sort(list, new FileItem.FileComparator());
        }
        return list;
	}

	private void disconnect() {
		if (ftpClient.isConnected()) {
            Log.d("ftp", "disconnect");
            try {
                ftpClient.disconnect(true);
            } catch (Exception we) {
                try {
                    ftpClient.disconnect(false);
                } catch (Exception we2) {
                    // ignore
                }
            }
		}
	}

    @Override
    public void release() {
        super.release();
        disconnect();
    }
}
