/*
 * Exercises finding a BigScreenServer on loopback, connecting to it and sending content to it,
 * through the discovery dialog, QR results, the stored last server and the remote-control session.
 * Each test starts a fresh server on its own port and points AppState's discovery port and
 * UdpServerScanner's destination at it. It then binds RemoteControlService through SessionPeer and
 * takes the session from AppState; tearDown unbinds and stops the server. Assertions read the
 * messages the server recorded in its received list, either under that list's lock or from a copy,
 * while the server may still be adding to it. Every wait polls through SessionPeer.waitFor with an
 * 8000 ms bound.
 */
package com.rentevio.remote;

import static com.rentevio.remote.SessionPeer.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.rentevio.ik.discovery.ServerScanner;
import com.rentevio.ik.discovery.ServerScanner.ServerAddress;
import com.rentevio.ik.discovery.UdpServerScanner;
import com.rentevio.ik.filebrowser.TaskManager;
import com.rentevio.ik.msg.MsgFile;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.msg.Message2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.BigScreenServer;

/**
 * Finding and using the big screen against the big-screen stand-in on loopback, with the real
 * RemoteControlService bound through AppState.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * The Robolectric application; its cache directory holds the files the tests write and the
     * server's "received" folder they read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BigScreenServer server;
    private ServiceController<RemoteControlService> service;
    /**
     * Only valid after SessionPeer.bind has run in setUp, because it is read from AppState once
     * the service is bound.
     */
    private MiracastController session;

    @Before
    public void setUp() throws Exception {
        // Files the server accepts are written under cache/received, which the upload and stream
        // tests compare byte for byte.
        server = new BigScreenServer("Room 101", 1280, 720, 0, new String[0], new File(app.getCacheDir(), "received"));
        server.start();
        // Both are static, so they outlive a test; each setUp sets them again, before binding, so
        // the service's scans and probes reach this test's server on its actual port.
        AppState.discoveryPort = server.getPort();
        UdpServerScanner.destination = "127.0.0.1";
        service = SessionPeer.bind();
        session = AppState.getRemoteControl();
    }

    @After
    public void tearDown() {
        // Reverse of setUp: the service goes first, then the server it was talking to.
        SessionPeer.unbind(service);
        server.stop();
    }

    /**
     * Shared bound of 8000 ms for every wait in this class.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        SessionPeer.waitFor(8000, condition);
    }

    /**
     * Condition used after each connect attempt.
     */
    private Callable<Boolean> ready() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return session.isReady();
            }
        };
    }

    /**
     * Builds and sets up FindServerActivity with the given intent, runs pending main-thread work
     * so the dialog fragment gets added, then looks it up by its class name as tag.
     */
    private FindServerDialog openDialog(Intent intent) {
        ActivityController<FindServerActivity> activity = Robolectric.buildActivity(FindServerActivity.class, intent).setup();
        idle();
        return (FindServerDialog) activity.get().getSupportFragmentManager()
                .findFragmentByTag(FindServerDialog.class.getName());
    }

    /** The MsgFile actions the big screen got, in order, with the first message of each action. */
    private List<Integer> fileActions(List<MsgFile> first) {
        // Collapses runs of equal actions, e.g. received actions 4,4,1,2,2,2,3,0 give [4,1,2,3,0],
        // and puts the MsgFile that starts each run into first when it is non-null.
        List<Integer> actions = new ArrayList<>();
        // Locked because the server may append while this loop runs.
        synchronized (server.received) {
            for (Message2 m : server.received) {
                // Other message types are skipped, so they never split a run of one action.
                if (!(m instanceof MsgFile)) continue;
                int action = ((MsgFile) m).action;
                if (actions.isEmpty() || actions.get(actions.size() - 1) != action) {
                    actions.add(action);
                    if (first != null) first.add((MsgFile) m);
                }
            }
        }
        return actions;
    }

    @Test
    public void scanListsTheBigScreenOnceAndPickingItConnects() throws Exception {
        FindServerDialog dialog = openDialog(new Intent(app, FindServerActivity.class));
        // The list of found servers inside the dialog's view.
        final ListView list = (ListView) dialog.getView().findViewById(AppResources.Ids.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // The scan repeats each second; a second answer replaces the row instead of adding one.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) idle();
        // After 1.5 s more of idling, during which further scan answers arrive, there is still
        // exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        ServerAddress found = (ServerAddress) list.getAdapter().getItem(0);
        assertEquals("Room 101", found.getName());
        // The row must equal an address built from loopback and the server's own port.
        assertEquals(new ServerAddress("127.0.0.1", server.getPort()), found);

        // Kept before the click, because the pick dismisses the dialog.
        final Activity host = dialog.getActivity();
        // Picks row 0; the view argument is null because the test has no row view to pass.
        list.performItemClick(null, 0, 0);
        waitFor(ready());
        assertEquals("Room 101", session.getName());
        // The pick closes the dialog, and with it the activity.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.isFinishing();
            }
        });
        // Picking a server stores its host, without the port, as last_server.
        assertEquals("127.0.0.1", AppState.getPrefs().getString("last_server", ""));
    }

    @Test
    public void qrCodeConnectsOnlyWithTheDiscoveryPort() throws Exception {
        FindServerDialog dialog = openDialog(new Intent(app, FindServerActivity.class));
        Activity activity = dialog.getActivity();
        // A well-formed connect code for port 1, which the server does not use, must leave no
        // session, no stored host and no toast.
        dialog.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "{\"action\":\"connect\",\"data\":\"tcp://127.0.0.1:1\"}"));
        // Twenty idle rounds give any connect attempt time to run before the test checks that none
        // happened.
        for (int i = 0; i < 20; i++) idle();
        assertFalse(session.isReady());
        assertEquals("", AppState.getPrefs().getString("last_server", ""));
        assertEquals(null, ShadowToast.getLatestToast());

        // Text that is not a code shows the QR error toast.
        dialog.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "not a code"));
        assertEquals(activity.getString(AppResources.Strings.toast_qr_code_error), ShadowToast.getTextOfLatestToast());

        // The same code with the server's real port connects.
        dialog.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"action\":\"connect\",\"data\":\"tcp://127.0.0.1:" + server.getPort() + "\"}"));
        waitFor(ready());
        assertEquals("Room 101", session.getName());
    }

    @Test
    public void lastServerIsConnectedByItself() throws Exception {
        // A host where nothing answers gives no server, after a bounded wait.
        java.net.DatagramSocket silent = new java.net.DatagramSocket();
        // The socket stays open during the probe, so its port is bound but never replies.
        assertNull(ServerScanner.probeServer("127.0.0.1", silent.getLocalPort()));
        silent.close();
        // commit writes synchronously, so the host is stored before the activity reads it.
        AppState.getPrefs().edit().putString("last_server", "127.0.0.1").commit();
        // With auto_connect set, the dialog connects to last_server without any pick.
        openDialog(new Intent(app, FindServerActivity.class).putExtra("auto_connect", true));
        waitFor(ready());
        assertEquals("127.0.0.1", session.getServerAddress());
    }

    @Test
    public void localFileIsOfferedThenSentAfterTheBigScreenAccepts() throws Exception {
        // Connects by host only.
        session.connectTo("127.0.0.1");
        waitFor(ready());
        final File file = new File(app.getCacheDir(), "lesson.pdf");
        byte[] content = new byte[40000];
        // The cast wraps, e.g. i=256 gives 0, so the 40000 bytes repeat 0..255 and any lost or
        // reordered chunk changes the content.
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // TaskManager takes the upload from here; the test only watches the server's received
        // messages.
        TaskManager.getInstance().enqueue(file);
        // Action 0 ends the expected sequence, so waiting for it waits for the whole exchange.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fileActions(null).contains(0);
            }
        });
        List<MsgFile> first = new ArrayList<>();
        // The exact order of distinct actions for an upload.
        assertEquals(java.util.Arrays.asList(4, 1, 2, 3, 0), fileActions(first));
        assertEquals("lesson.pdf", first.get(0).fileName);
        // 32 characters is the length of an MD5 digest written in hex.
        assertEquals(32, first.get(0).md5.length());
        assertArrayEquals(content, Files.readAllBytes(new File(app.getCacheDir(), "received/lesson.pdf").toPath()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The task is looked up by the file's hashCode; its progress reaches 100 once the
                // transfer is done.
                return TaskManager.getInstance().findTask(file.hashCode()).getProgress() == 100;
            }
        });
    }

    @Test
    public void localVideoIsServedOverHttpOnTheSameNetworkAndStreamedOtherwise() throws Exception {
        session.connectTo("127.0.0.1");
        waitFor(ready());
        // The space in the name checks that the served URL percent-encodes it as %20.
        File file = new File(app.getCacheDir(), "my clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Ten known bytes make the range answer easy to check.
            out.write("0123456789".getBytes("UTF-8"));
        }
        // The session sits on the server's loopback network, so the video is offered as an http
        // URL served by the app.
        session.openVideo(Uri.fromFile(file));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return session.isPlaying();
            }
        });
        String url = null;
        // Iterates over a copy of the list; the last MsgOpenURL seen wins.
        for (Message2 m : new ArrayList<>(server.received)) if (m instanceof MsgOpenURL) url = ((MsgOpenURL) m).url;
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/my%20clip.mp4"));
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // bytes=4- asks for bytes 4 to the end of a 10-byte file, so the answer is 206 with range
        // 4-9/10 and body "456789".
        http.setRequestProperty("Range", "bytes=4-");
        assertEquals(206, http.getResponseCode());
        assertEquals("bytes 4-9/10", http.getHeaderField("Content-Range"));
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) body.write(b);
            assertEquals("456789", body.toString("UTF-8"));
        }
        // One extra character in the path names no served file, giving 404.
        assertEquals(404, ((HttpURLConnection) new URL(url + "x").openConnection()).getResponseCode());

        // From another network the file goes over the session as a stream.
        service.get().setAddress("10.1.2.3");
        // Cleared so fileActions sees only the messages of this second open.
        server.received.clear();
        session.openVideo(Uri.fromFile(file));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fileActions(null).contains(3);
            }
        });
        // The stream sends actions 1, 2 and 3 only, without the 4 and 0 that surround the upload
        // above.
        assertEquals(java.util.Arrays.asList(1, 2, 3), fileActions(null));
        assertEquals("0123456789", new String(Files.readAllBytes(new File(app.getCacheDir(), "received/my clip.mp4").toPath()), "UTF-8"));
    }
}
