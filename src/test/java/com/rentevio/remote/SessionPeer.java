package com.rentevio.remote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.msg.Message2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A loopback big screen on 127.0.0.1 for the remote tests: it records what the app sends and
 * sends frames back. The session is the real RemoteControlService, bound through AppState.
 */
class SessionPeer {
    final LinkedBlockingQueue<Message2> received = new LinkedBlockingQueue<>();
    final ServerSocket server;
    final ServiceController<RemoteControlService> service;
    final MiracastController session;
    Socket socket;
    private DataOutputStream out;

    SessionPeer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash on one. The backlog is 1
        // and the socket is bound to loopback only, so only the session under test can reach it.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Without a timeout, a session that never connects would hang accept() for good; with it,
        // the test fails after 30 s.
        server.setSoTimeout(30000);
        // Set before bind(), so the service created there already sees this peer's port in
        // AppState.
        AppState.discoveryPort = server.getLocalPort();
        service = bind();
        // Only valid after bind(): its idle() delivered the service connection to AppState on the
        // main looper.
        session = AppState.getRemoteControl();
    }

    /** A peer attached as a big screen of this platform within 5 s; what the app sent so far is dropped. */
    SessionPeer(String platform) throws Exception {
        this();
        // Shortened for this constructor; accept() copies the value to the socket, so reads also
        // give up after 5 s.
        server.setSoTimeout(5000);
        MsgServerInfo info = new MsgServerInfo();
        info.name = "screen";
        info.platform = platform;
        attach(info);
        // Gives the reader thread time to queue what the app sends in reply to the attach, so
        // clear() drops those frames and tests see only later ones.
        Thread.sleep(100);
        received.clear();
    }

    /** Creates the service on local address 127.0.0.1 and binds it as AppState does. */
    static ServiceController<RemoteControlService> bind() {
        ServiceController<RemoteControlService> service = Robolectric.buildService(RemoteControlService.class).create();
        // The address is set before the binder is handed out, so the bound session starts with
        // 127.0.0.1.
        service.get().setAddress("127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        // Makes bindService() for this component answer with this instance's binder; without it,
        // AppState would get no connection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RemoteControlService.class), service.get().onBind(null));
        AppState.addRemoteStateCallback(new AppState.RemoteStateCallback() {
            @Override
            public void onRemoteReady(MiracastController control) {
            }
        });
        // Runs the queued main-looper work, including the posted onServiceConnected, before the
        // caller reads AppState.
        idle();
        return service;
    }

    /** Disconnects AppState from the service, then destroys it. */
    static void unbind(ServiceController<RemoteControlService> service) {
        Application app = RuntimeEnvironment.getApplication();
        // Only AppState's connections are told. Its nested and anonymous classes match too, since
        // their names start with the outer class name.
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            if (c.getClass().getName().startsWith(AppState.class.getName()))
                c.onServiceDisconnected(new ComponentName(app, RemoteControlService.class));
        }
        // Destroyed only after the disconnect, so AppState never keeps a handle to a destroyed
        // service.
        service.destroy();
    }

    /** Connects the session to this peer and reads its frames; the session is not attached yet. */
    void accept(String host) throws Exception {
        session.connectTo(host);
        // Blocks until the session dials in; throws SocketTimeoutException once the server timeout
        // passes.
        socket = server.accept();
        // A SocketTimeoutException is an IOException, so the reader thread below ends after this
        // long without a frame.
        socket.setSoTimeout(server.getSoTimeout());
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        // Frame header: a 4-byte little-endian length. readInt() is big-endian,
                        // hence the swap; a 5-byte body arrives as 05 00 00 00.
                        int len = Integer.reverseBytes(in.readInt());
                        // A zero-length frame has no body and is not queued.
                        if (len == 0) continue;
                        byte[] body = new byte[len];
                        in.readFully(body);
                        received.add(Message2.fromBytes(body, 0, len));
                    }
                } catch (IOException ignored) {
                }
            }
        }.start();
    }

    /** Attaches as a 1920x1080 android board. */
    void attach() throws Exception {
        MsgServerInfo info = new MsgServerInfo();
        info.name = "Board";
        info.platform = "android";
        info.httpUrl = "http://127.0.0.1:8080/";
        info.screenWidth = 1920;
        info.screenHeight = 1080;
        attach(info);
    }

    /** Connects unless connected, sends the server info and waits until the session is attached. */
    void attach(MsgServerInfo info) throws Exception {
        // Opens a new connection only when there is none or the old one was closed, as the tests
        // do before attaching again.
        if (socket == null || socket.isClosed()) accept("127.0.0.1");
        send(info);
        // The session counts as attached only after it handles the server info, so this waits up
        // to 5 s for isReady().
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return session.isReady();
            }
        });
    }

    /** Hosts the fragments in a plain support FragmentActivity. */
    static ActivityController<FragmentActivity> host(Fragment... fragments) {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentTransaction tx = host.get().getSupportFragmentManager().beginTransaction();
        for (Fragment f : fragments) tx.add(android.R.id.content, f);
        // commitNow() runs the transaction at once, so the fragments are attached when host()
        // returns.
        tx.commitNow();
        return host;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The short sleep gives the socket threads time to run between looper passes in the
            // polling loops.
            Thread.sleep(5);
        } catch (InterruptedException ignored) {
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(5000, condition);
    }

    static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
        // The condition is checked first, then once after each idle(), roughly every 5 ms, until
        // millis have passed.
        for (long end = System.currentTimeMillis() + millis; !condition.call(); idle()) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    /**
     * Synchronized so two senders cannot interleave one frame's header with another frame's body.
     */
    synchronized void send(Message2 msg) throws IOException {
        byte[] body = msg.toBytes();
        // Same little-endian length header the reader expects.
        out.writeInt(Integer.reverseBytes(body.length));
        out.write(body);
        out.flush();
    }

    /** Sends a message and lets the session handle it on the main thread. */
    void deliver(Message2 msg) throws Exception {
        send(msg);
        // Lets the session's socket thread read the frame before idle() runs the handling it
        // posted to the main thread.
        Thread.sleep(100);
        idle();
    }

    /** The next message of this type the app sends, skipping others; fails after 5 s. */
    <T extends Message2> T next(Class<T> type) throws InterruptedException {
        // Messages of other types are taken off the queue and dropped, so a later next() for them
        // will not find them.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            // Drains all that came: a mic stream can queue hundreds of voice frames in front.
            for (Message2 msg; (msg = received.poll()) != null; )
                if (type.isInstance(msg)) return type.cast(msg);
        }
        fail("no " + type.getSimpleName());
        return null;
    }

    void close() throws Exception {
        // Unbinds before closing the socket; the close then also ends the reader thread.
        unbind(service);
        if (socket != null) socket.close();
        server.close();
    }
}
