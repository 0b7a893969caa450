package com.rentevio.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rentevio.control.msg.Msg2;
import com.rentevio.ik.msg.MsgFile;
import com.rentevio.ik.msg.MsgHeartbeat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagingMessage2Test
{
    /** A message body: int32 LE JSON length, the JSON, the extra bytes. */
    private static byte[] body(String json, byte... extra)
    {
        byte[] j = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + j.length + extra.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(j.length).put(j).put(extra).array();
    }

    private static String envelope(String className, String msgJson) throws Exception
    {
        return new JSONObject().put("className", className).put("msgJson", msgJson).toString();
    }

    @Test
    public void binaryDataSurvivesToBytesAndFromBytes()
    {
        MsgFile msg = new MsgFile(42L, 2);
        msg.fileName = "a.mp4";
        byte[] buffer = {9, 1, 2, 3, 9};
        msg.setBuffer(buffer, 1, 3);

        byte[] bytes = msg.toBytes();
        // Read back from inside a larger buffer, as the TcpClient hands it on.
        byte[] framed = new byte[bytes.length + 7];
        System.arraycopy(bytes, 0, framed, 5, bytes.length);
        MsgFile copy = (MsgFile) Message2.fromBytes(framed, 5, bytes.length);

        assertArrayEquals(new byte[] {1, 2, 3}, copy.data);
        assertEquals(0, copy.dataOffset);
        assertEquals(3, copy.dataLength);
        assertEquals(42L, copy.taskId);
        assertEquals(2, copy.action);
        assertEquals("a.mp4", copy.fileName);
    }

    @Test
    public void frameWithoutClassNameComesBackAsMsg2WithItsJsonAndExtraBytes() throws Exception
    {
        byte[] bytes = body("{\"type\":\"mouse-event\",\"x\":5}", (byte) 7, (byte) 8);
        Message2 msg = Message2.fromBytes(bytes, 0, bytes.length);
        assertTrue(msg instanceof Msg2);
        assertEquals(5, ((Msg2) msg).json.getInt("x"));
        assertArrayEquals(new byte[] {7, 8}, msg.data);

        byte[] bare = body("{\"x\":1}");
        assertNull(Message2.fromBytes(bare, 0, bare.length).data);
    }

    @Test
    public void fromBytesDropsExcludedForeignAndBrokenFrames() throws Exception
    {
        byte[] heartbeat = body(envelope(MsgHeartbeat.class.getName(), "{}"));
        assertNull(Message2.fromBytes(heartbeat, 0, heartbeat.length));
        byte[] foreign = body(envelope("java.lang.String", "\"x\""));
        assertNull(Message2.fromBytes(foreign, 0, foreign.length));
        byte[] unknown = body(envelope("com.rentevio.ik.msg.MsgNothing", "{}"));
        assertNull(Message2.fromBytes(unknown, 0, unknown.length));
        byte[] empty = body("");
        assertNull(Message2.fromBytes(empty, 0, empty.length));
    }
}
