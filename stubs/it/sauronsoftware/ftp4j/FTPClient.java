package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;

/**
 * Stand-in for ftp4j's FTPClient, which no registry serves: only the calls FtpFileBrowser makes,
 * each handed on to the FTP client of Apache commons-net. Failures throw, as ftp4j's do.
 */
public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

    public FTPClient() {
        client.setConnectTimeout(10000);
        client.setDefaultTimeout(10000);
        client.setDataTimeout(10000);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * ftp4j returns the welcome lines and throws FTPException on refusal; this returns nothing and
     * throws IOException.
     */
    public void connect(String host, int port) throws IOException {
        client.connect(host, port);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reply = client.getReplyString();
            client.disconnect();
            throw new IOException(reply);
        }
        client.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException {
        if (!client.login(user, password)) {
            throw new IOException(client.getReplyString());
        }
    }

    public void changeDirectory(String path) throws IOException {
        if (!client.changeWorkingDirectory(path)) {
            throw new IOException(client.getReplyString());
        }
    }

    /** The entries of the current directory. */
    public FTPFile[] list() throws IOException {
        org.apache.commons.net.ftp.FTPFile[] files = client.listFiles();
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IOException(client.getReplyString());
        }
        FTPFile[] list = new FTPFile[files.length];
        for (int i = 0; i < files.length; i++) {
            list[i] = new FTPFile(files[i]);
        }
        return list;
    }

    /** true says QUIT first, false just closes */
    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) {
                client.logout();
            }
        } finally {
            client.disconnect();
        }
    }
}
