package com.rentevio.ik.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.rentevio.remote.AppState;
import com.rentevio.remote.MiracastController;
import com.rentevio.remote.R;
import com.rentevio.remote.RemoteControlService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FilesFtpTest {
    private FakeFtpServer server;

    @After
    public void tearDown() {
        server.stop();
        Glide.tearDown();
    }

    /** An FTP server on loopback holding /pub with the given files. */
    private void startServer(int port, String... files) throws Exception {
        server = new FakeFtpServer() {
            {
                serverSocketFactory = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
            }
        };
        server.setServerControlPort(port);
        server.setSystemName("UNIX");
        server.addUserAccount(new UserAccount("teacher", "se/cret", "/"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new DirectoryEntry("/pub/lessons"));
        fs.add(new FileEntry("/pub/.hidden", "x"));
        for (String f : files) {
            fs.add(new FileEntry("/pub/" + f, "hello"));
        }
        server.setFileSystem(fs);
        server.start();
        for (int i = 0; i < 500 && !server.isStarted(); i++) {
            Thread.sleep(10);
        }
    }

    private static FtpFileBrowser browser(int port, String password) {
        FtpFileBrowser ftp = new FtpFileBrowser();
        Bundle args = new Bundle();
        args.putString(FileBrowserFragment.KEY_ROOT_PATH, "/pub");
        ftp.setArguments(args);
        ftp.setServer("127.0.0.1", port, "teacher", password);
        return ftp;
    }

    @Test
    public void listsADirectoryAndListsItAgainAfterReconnecting() throws Exception {
        startServer(0, "b.txt");
        int port = server.getServerControlPort();
        FtpFileBrowser ftp = browser(port, "se/cret");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ftp).commitNow();
        final RecyclerView list = (RecyclerView) ((ViewGroup) ftp.getView()).getChildAt(0);
        FilesBrowserTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FilesBrowserTest.texts(list, R.id.name).equals(Arrays.asList("lessons", "b.txt"));
            }
        });
        assertEquals("5 B", FilesBrowserTest.texts(list, R.id.info).get(1));

        // the server goes away and comes back: the stale connection fails, the retry reconnects
        server.stop();
        startServer(port, "b.txt", "c.txt");
        ftp.reloadCurrent();
        FilesBrowserTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FilesBrowserTest.texts(list, R.id.name).equals(Arrays.asList("lessons", "b.txt", "c.txt"));
            }
        });
        ftp.release();
    }

    @Test
    public void theViewerBrowsesTheBigScreensFtpFolder() throws Exception {
        startServer(0, "b #1.txt");
        final String ftpUrl = "ftp://teacher:se%2Fcret@127.0.0.1:" + server.getServerControlPort() + "/pub";
        // the session gives its FTP folder and its HTTP base
        Object control = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IBinder.class, MiracastController.class},
                (p, m, a) -> "getFtpUrl".equals(m.getName()) ? ftpUrl
                        : "getHttpUrl".equals(m.getName()) ? "http://127.0.0.1:8080"
                        : m.getReturnType() == boolean.class ? (Object) false
                        : m.getReturnType() == int.class ? (Object) 0 : null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RemoteControlService.class), (IBinder) control);
        AppState.addRemoteStateCallback(c -> { });
        shadowOf(Looper.getMainLooper()).idle();
        try {
            final FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
            shadowOf(viewer).setCallingActivity(new ComponentName("com.example", "Caller"));
            final RecyclerView list = (RecyclerView) ((ViewGroup) viewer.getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame).getView()).getChildAt(0);
            FilesBrowserTest.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return FilesBrowserTest.texts(list, R.id.name).equals(Arrays.asList("lessons", "b #1.txt"));
                }
            });
            list.getChildAt(1).performClick();
            Uri uri = shadowOf(viewer).getResultIntent().getParcelableExtra("uri");
            // a file is fetched from the HTTP base, under its FTP path
            assertEquals("http://127.0.0.1:8080", uri.getScheme() + "://" + uri.getAuthority());
            // as a viewer app reads it
            assertEquals(Arrays.asList("pub", "b #1.txt"), Uri.parse(uri.toString()).getPathSegments());
        } finally {
            for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
                c.onServiceDisconnected(null);
            }
            FtpClientProvider.getClient().disconnect(false);
        }
    }

    @Test
    public void aRefusedLoginListsNothing() throws Exception {
        startServer(0, "b.txt");
        FtpFileBrowser ftp = browser(server.getServerControlPort(), "wrong");
        assertNull(ftp.listFiles("/pub"));
        ftp.release();
    }
}
