/*
 * Exercises the TCP transport end to end on loopback: each case starts a Robolectric
 * MessageService, a ServerSocket on a free local port and a TcpClient connected to it, with the
 * accepted socket acting as the remote peer. Client callbacks are queued as strings and polled
 * with a five-second limit, so a missing event appears as null. The cases cover frame layout and
 * heartbeats, routing of incoming messages between the client's own receiver, binder listeners and
 * onUnhandled, disconnect reasons and reconnecting, an unresolvable host, whole frames under
 * concurrent sends, and connectivity changes.
 */
package com.evtavia.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.rentevio.ik.msg.MsgCommon;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgPPT;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.msg.Message2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The transport on loopback: a TcpClient attached to a MessageService's binder, with a plain socket as the peer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagingTransportTest
{
    /** The service with a binder that records what no listener takes. */
    public static class RecordingService extends MessageService
    {
        /**
         * Filled from the transport's side while the test thread checks its size, hence a
         * thread-safe list.
         */
        final List<Message2> unhandled = new CopyOnWriteArrayList<>();

        @Override
        protected ServiceBinder createBinder(Context context)
        {
            return new ServiceBinder(context)
            {
                @Override
                protected void onUnhandled(MessageChannel channel, String address, Message2 msg)
                {
                    // Only messages that every listener declined arrive here.
                    unhandled.add(msg);
                }
            };
        }
    }

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ServiceController<RecordingService> controller;
    private MessageService.ServiceBinder binder;
    private ServerSocket server;
    private Socket peer;
    private TcpClient client;
    private final TcpClientCallback callback = new TcpClientCallback()
    {
        public void onInitFailed() { events.add("init-failed"); }
        public void onConnected(String address) { events.add("connected " + address); }
        public void onConnectFailed(String address) { events.add("connect-failed"); }
        public void onDisconnected(String address, int reason) { events.add("disconnected " + reason); }
    };

    @Before
    public void setUp() throws Exception
    {
        controller = Robolectric.buildService(RecordingService.class).create();
        binder = (MessageService.ServiceBinder) controller.get().onBind(new Intent());
        // Port 0 lets the system choose a free port; the five-second accept timeout turns a client
        // that never connects into an exception instead of a hung test.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        connect();
    }

    private void connect() throws Exception
    {
        client = new TcpClient("127.0.0.1", server.getLocalPort());
        client.setCallback(callback);
        // Heartbeats stay paused until a channel attaches the client, as for the big screen.
        client.pauseWrites();
        client.start();
        peer = server.accept();
        peer.setSoTimeout(5000);
        // Every case starts from a live connection; the connected event must arrive before it
        // runs.
        assertEquals("connected 127.0.0.1", poll(events));
    }

    @After
    public void tearDown() throws Exception
    {
        client.stop();
        peer.close();
        server.close();
        controller.destroy();
    }

    private static byte[] readFrame(DataInputStream in) throws Exception
    {
        // The length prefix is little-endian while DataInputStream reads big-endian, so
        // reverseBytes converts it: bytes 05 00 00 00 read as 0x05000000 and become 5.
        int length = Integer.reverseBytes(in.readInt());
        // A heartbeat's length is zero, giving an empty body and no further read.
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    /** Writes a frame as a peer builds it: int32 LE body length, int32 LE JSON length, the JSON. */
    private void writeMessage(String className, String msgJson) throws Exception
    {
        // The JSON nests the message's own JSON as a string field next to the class name.
        byte[] json = new JSONObject().put("className", className).put("msgJson", msgJson).toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer bb = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        // The outer length counts the four-byte inner length plus the JSON: 30 JSON bytes are
        // written as 34, then 30, then the 30 bytes.
        bb.putInt(4 + json.length).putInt(json.length).put(json);
        OutputStream out = peer.getOutputStream();
        out.write(bb.array());
        out.flush();
    }

    private static <T> T poll(BlockingQueue<T> queue) throws InterruptedException
    {
        // poll returns null on timeout instead of throwing, so assertEquals reports which event
        // was missing.
        return queue.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void heartbeatsStartOnAttachAndSentMessageReachesPeerAsFrame() throws Exception
    {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // A short timeout here: the read is expected to time out, proving that nothing went out
        // while writes were paused.
        peer.setSoTimeout(1500);
        try
        {
            readFrame(in);
            fail("a heartbeat went out while writes were paused");
        }
        catch (SocketTimeoutException expected)
        {
        }
        peer.setSoTimeout(5000);
        // Attaching is what lets frames flow; the next read expects a heartbeat.
        binder.attach(client);
        // Nothing is sent yet, so the first frame is a heartbeat: a zero length with no body.
        assertEquals(0, readFrame(in).length);

        binder.send(null, new MsgKeyEvent(4));
        byte[] body;
        // Heartbeats can still come before the message, so empty frames are skipped.
        do
        {
            body = readFrame(in);
        } while (body.length == 0);
        ByteBuffer bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int jsonLength = bb.getInt();
        // The body holds the four-byte inner length and then exactly that much JSON, e.g. 40 bytes
        // of JSON give a 44-byte body.
        assertEquals(body.length, 4 + jsonLength);
        JSONObject json = new JSONObject(new String(body, 4, jsonLength, StandardCharsets.UTF_8));
        assertEquals("com.rentevio.ik.msg.MsgKeyEvent", json.getString("className"));
        // msgJson is parsed a second time to reach keyCode, which carries the 4 given to the
        // MsgKeyEvent constructor.
        assertEquals(4, new JSONObject(json.getString("msgJson")).getInt("keyCode"));
    }

    @Test
    public void incomingMessagesGoToReceiverUntilAttachThenToListenersThenUnhandled() throws Exception
    {
        // Collects what the client's own receiver decodes; while attached it must stay empty.
        final BlockingQueue<Message2> early = new LinkedBlockingQueue<>();
        client.setReceiver(new MessageReceiver()
        {
            public void onReceive2(String address, byte[] data, int offset, int length)
            {
                early.add(Message2.fromBytes(data, offset, length));
            }
        });
        final BlockingQueue<Message2> taken = new LinkedBlockingQueue<>();
        final List<Message2> seenBySecond = new CopyOnWriteArrayList<>();
        binder.addListener(new MessageService.MessageListener()
        {
            public boolean onMessage(MessageChannel channel, String address, Message2 msg)
            {
                // Returning true takes the message and stops it here; returning false offers it to
                // the next listener.
                if (!(msg instanceof MsgPPT))
                    return false;
                taken.add(msg);
                return true;
            }
        });
        binder.addListener(new MessageService.MessageListener()
        {
            public boolean onMessage(MessageChannel channel, String address, Message2 msg)
            {
                seenBySecond.add(msg);
                return false;
            }
        });

        // Before attach only the receiver set on the client gets data, as the server info does.
        writeMessage("com.rentevio.ik.msg.MsgServerInfo", "{\"name\":\"Room 1\",\"screenWidth\":1920,\"version5x\":true}");
        // The receiver decodes by className, so the frame comes back as a MsgServerInfo with its
        // fields filled.
        MsgServerInfo info = (MsgServerInfo) poll(early);
        assertEquals("Room 1", info.name);
        assertEquals(1920, info.screenWidth);
        assertTrue(info.version5x);

        binder.attach(client);
        writeMessage("com.rentevio.ik.msg.MsgPPT", "{\"action\":4,\"slideIndex\":2}");
        // The MsgPPT is taken by the first listener; the MsgCommon passes both listeners and ends
        // in onUnhandled.
        writeMessage("com.rentevio.ik.msg.MsgCommon", "{\"action\":0}");
        MsgPPT ppt = (MsgPPT) poll(taken);
        assertEquals(4, ppt.action);
        assertEquals(2, ppt.slideIndex);
        // onUnhandled runs away from the test thread, so the loop waits up to five seconds in 10
        // ms steps before asserting.
        long end = System.currentTimeMillis() + 5000;
        while (controller.get().unhandled.isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // The message the first listener took stops there; the other passes both and is unhandled.
        assertEquals(1, seenBySecond.size());
        assertTrue(seenBySecond.get(0) instanceof MsgCommon);
        assertEquals(seenBySecond, controller.get().unhandled);
        // Once attached, incoming data no longer reaches the client's receiver.
        assertTrue(early.isEmpty());

        // A listener may remove itself while a message is dispatched; the message still ends unhandled.
        binder.addListener(new MessageService.MessageListener()
        {
            public boolean onMessage(MessageChannel channel, String address, Message2 msg)
            {
                // The self-removing listener returns false, so the dispatch still has to reach the
                // second listener and onUnhandled.
                binder.removeListener(this);
                return false;
            }
        });
        writeMessage("com.rentevio.ik.msg.MsgCommon", "{\"action\":2}");
        end = System.currentTimeMillis() + 5000;
        while (controller.get().unhandled.size() < 2 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // A second entry shows the listener added before the self-removing one still ran for the
        // new message.
        assertEquals(2, seenBySecond.size());
        assertEquals(seenBySecond, controller.get().unhandled);

        // After detach the data goes back to the receiver.
        binder.detach();
        writeMessage("com.rentevio.ik.msg.MsgCommon", "{\"action\":1}");
        // After detach the MsgCommon with action 1 reaches the receiver again instead of the
        // listeners.
        assertEquals(1, ((MsgCommon) poll(early)).action);
    }

    @Test
    public void peerCloseReportsReasonTwoAndRequestedStopReasonZero() throws Exception
    {
        // Closing from the peer's side reports reason 2, unlike a requested stop.
        peer.close();
        assertEquals("disconnected 2", poll(events));
        // stop after the reported disconnect, then start on the same object to reconnect.
        client.stop();

        // The same client connects again after a stop.
        client.start();
        // The old peer is closed, so the one-connection backlog has room for the new connection.
        peer = server.accept();
        assertEquals("connected 127.0.0.1", poll(events));
        client.stop();
        // A stop the client was asked for reports reason 0.
        assertEquals("disconnected 0", poll(events));
    }

    @Test
    public void startReturnsWhenTheHostCannotBeResolved() throws Exception
    {
        // Host names under .invalid never resolve, so start has to give up on the address.
        final TcpClient unresolved = new TcpClient("no-such-host.invalid", server.getLocalPort());
        unresolved.setCallback(callback);
        // start runs on its own thread so a hang shows as a live thread after the 20-second join
        // instead of blocking the test.
        Thread starter = new Thread(unresolved::start);
        starter.start();
        starter.join(20000);
        assertFalse(starter.isAlive());
        assertEquals("init-failed", poll(events));
        unresolved.stop();
    }

    @Test
    public void concurrentSendsKeepTheirFramesWhole() throws Exception
    {
        // Different sizes and fill bytes let each frame be identified by its length, and a frame
        // that mixed both bodies would fail the equals check.
        final byte[][] bodies = { new byte[100000], new byte[50000] };
        java.util.Arrays.fill(bodies[0], (byte) 1);
        java.util.Arrays.fill(bodies[1], (byte) 2);
        for (final byte[] body : bodies)
            new Thread(() -> { for (int i = 0; i < 100; i++) client.send(body, 0, body.length, null); }).start();
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // 200 frames is both threads' 100 sends; the client is never attached here, so heartbeats
        // stay paused and each frame read is one of these bodies.
        for (int i = 0; i < 200; i++)
        {
            byte[] frame = readFrame(in);
            byte[] expected = frame.length == bodies[0].length ? bodies[0] : bodies[1];
            assertTrue(java.util.Arrays.equals(expected, frame));
        }
    }

    @Test
    public void addressFollowsConnectivityChanges()
    {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null active network plus the broadcast, then idling the main looper so the service's
        // receiver runs before the address is read.
        cm.setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertNull(binder.getAddress());
    }
}
