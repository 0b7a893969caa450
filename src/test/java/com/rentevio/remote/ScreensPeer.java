package com.rentevio.remote;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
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
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A loopback big screen for the screens' tests: the real RemoteControlService session connects to
 * it on 127.0.0.1; it records every message the app sends and sends messages back.
 */
class ScreensPeer {
    final LinkedBlockingQueue<Message2> received = new LinkedBlockingQueue<>();
    final MiracastController session;
    private final ServerSocket server;
    private final ServiceController<RemoteControlService> service;
    private final ServiceConnection connection;
    private final ComponentName name;
    private Socket socket;
    private DataOutputStream out;

    /** Binds the session as AppState does and connects it to this peer, which reports the platform. */
    ScreensPeer(String platform) throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        service = Robolectric.buildService(RemoteControlService.class).create();
        name = new ComponentName(RuntimeEnvironment.getApplication(), RemoteControlService.class);
        Field f = AppState.class.getDeclaredField("remoteConnection");
        f.setAccessible(true);
        connection = (ServiceConnection) f.get(null);
        connection.onServiceConnected(name, service.get().onBind(new Intent()));
        session = AppState.getRemoteControl();
        AppState.discoveryPort = server.getLocalPort();
        session.setName("127.0.0.1");
        socket = server.accept();
        socket.setSoTimeout(5000);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        int len = Integer.reverseBytes(in.readInt());
                        if (len == 0) continue;
                        byte[] body = new byte[len];
                        in.readFully(body);
                        received.add(Message2.fromBytes(body, 0, len));
                    }
                } catch (IOException ignored) {
                }
            }
        }.start();
        MsgServerInfo info = new MsgServerInfo();
        info.name = "screen";
        info.platform = platform;
        send(info);
        for (long end = System.currentTimeMillis() + 5000; !session.isReady(); ) {
            assertTrue("session attached", System.currentTimeMillis() < end);
            idle();
        }
        Thread.sleep(100);
        received.clear();
    }

    /** Hosts the fragments in a plain support FragmentActivity. */
    static ActivityController<FragmentActivity> host(Fragment... fragments) {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentTransaction tx = host.get().getSupportFragmentManager().beginTransaction();
        for (Fragment f : fragments) tx.add(android.R.id.content, f);
        tx.commitNow();
        return host;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException ignored) {
        }
    }

    synchronized void send(Message2 msg) throws IOException {
        byte[] body = msg.toBytes();
        out.writeInt(Integer.reverseBytes(body.length));
        out.write(body);
        out.flush();
    }

    /** Sends a message and lets the session handle it on the main thread. */
    void deliver(Message2 msg) throws Exception {
        send(msg);
        Thread.sleep(100);
        idle();
    }

    /** The next message of this type the app sends, skipping others; fails after 5 s. */
    <T extends Message2> T next(Class<T> type) throws InterruptedException {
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
        connection.onServiceDisconnected(name);
        service.destroy();
        socket.close();
        server.close();
    }
}
