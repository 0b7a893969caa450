package a.a.a;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;

/**
 * Stand-in for the FTP client library the app was built with (its FTPClient class, under the
 * name the app calls it by): only the calls FtpFileBrowser makes, each handed on to the FTP client
 * of Apache commons-net. Failures throw, as the original does.
 */
public class b_2 {
    private final FTPClient client = new FTPClient();

    public b_2() {
        client.setConnectTimeout(10000);
        client.setDefaultTimeout(10000);
        client.setDataTimeout(10000);
    }

    /** isConnected() */
    public boolean a() {
        return client.isConnected();
    }

    /** connect(host, port) */
    public void a(String host, int port) throws IOException {
        client.connect(host, port);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reply = client.getReplyString();
            client.disconnect();
            throw new IOException(reply);
        }
        client.enterLocalPassiveMode();
    }

    /** login(user, password) */
    public void a(String user, String password) throws IOException {
        if (!client.login(user, password)) {
            throw new IOException(client.getReplyString());
        }
    }

    /** changeDirectory(path) */
    public void b(String path) throws IOException {
        if (!client.changeWorkingDirectory(path)) {
            throw new IOException(client.getReplyString());
        }
    }

    /** list(): the entries of the current directory */
    public m[] e() throws IOException {
        FTPFile[] files = client.listFiles();
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IOException(client.getReplyString());
        }
        m[] list = new m[files.length];
        for (int i = 0; i < files.length; i++) {
            list[i] = new m(files[i]);
        }
        return list;
    }

    /** disconnect(sendQuitCommand): true says QUIT first, false just closes */
    public void a(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) {
                client.logout();
            }
        } finally {
            client.disconnect();
        }
    }
}
