/*
 * Maintains one TCP connection to a fixed host and port and exchanges frames made of a 4-byte
 * little-endian length followed by that many payload bytes. start spawns a network thread that
 * opens a non-blocking channel and runs a selector loop whose keys carry handlers: ConnectHandler
 * finishes the connection and swaps in a ReadHandler, which reassembles frames and hands payloads
 * to the receiver. A heartbeat thread writes zero-length frames every 500 ms and ends the session
 * when nothing arrives for 30 s. Every shutdown cause funnels through setDisconnectReason, which
 * stops both loops, and stop() must run before start() can connect again.
 */
package com.evtavia.tcp;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpClient extends MessageTransport implements Runnable
{
    /**
     * 主动停止连接
     */
    private static final int CLOSE_BY_REQUEST = 0;

    /**
     * 由于超时而断开连接
     */
    private static final int CLOSE_BY_TIMEOUT = 1;

    /**
     * 未知原因导致断开连接
     */
    private static final int CLOSE_BY_UNKNOW = 2;

    /**
     * 网络连接回调对象
     */
    private TcpClientCallback callback;

    /**
     * 连接服务器地址
     */
    private String host;

    /**
     * 连接服务器端口号
     */
    private int port;

    /**
     * TCP网络处理线程
     */
    private Thread thread;

    /**
     * TCP网络处理选择器
     */
    private Selector selector;

    /**
     * TCP网络通信管道
     */
    private SocketChannel channel;

    /**
     * 网络连接状态
     */
    private volatile boolean connected;

    /**
     * 网络初始化状态
     */
    private volatile boolean ready;

    /**
     * TCP停止状态
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);

    /**
     * Passed to onDisconnected; only the first cause after a start is recorded, and stop resets it
     * after the network thread has exited.
     */
    private int disconnectReason = CLOSE_BY_UNKNOW;

    /**
     * 是否启用心跳包
     */
    private volatile boolean heartbeatEnabled = true;

    /**
     * 是否发送心跳包
     */
    private volatile boolean writeEnabled = true;

    /**
     * 最后一次连接或收到数据的时间
     */
    private volatile long lastActiveTime;

    /**
     * Direct 1 MiB buffer shared by all send calls; with the 4-byte prefix, the largest payload is
     * 1,048,572 bytes.
     */
    private ByteBuffer sendBuffer;

    /**
     * Holds the 4-byte zero-length heartbeat frame.
     */
    private ByteBuffer heartbeatBuffer;

    /**
     * Guards disconnectReason together with stopRequested, so the first recorded cause wins.
     */
    private final Object stateLock = new Object();

    /**
     * Held around every socket write so a heartbeat frame never lands inside a data frame, since
     * send and sendHeartbeat run on different threads.
     */
    private final Object writeLock = new Object();

    public TcpClient(String host, int port)
    {
        this.host = host;
        this.port = port;
        sendBuffer = ByteBuffer.allocateDirect(1 << 20); // 1M
        heartbeatBuffer = ByteBuffer.allocateDirect(4);
    }

    /**
     * Once stop has been requested, later calls are ignored: a timeout followed by a read error
     * still reports CLOSE_BY_TIMEOUT. Setting the flag ends the selector loop, the heartbeat loop
     * and the wait in start.
     */
    private void setDisconnectReason(int reason)
    {
        synchronized (stateLock)
        {
            if (!stopRequested.get())
            {
                disconnectReason = reason;
                stopRequested.set(true);
            }
        }
    }

    /**
     * Two-state parser that collects the 4-byte length, then the body; partial reads accumulate in
     * buffer across selector wakeups, so a frame may arrive in any number of pieces.
     */
    private class ReadHandler implements SelectionHandler
    {
        private boolean readingBody;
        private int bodyLength;
        private int bytesRead;

        /**
         * Heap-backed so array() can be handed to the receiver; growBuffer may replace it with a
         * larger one, which is then kept for later frames.
         */
        private ByteBuffer buffer;

        public ReadHandler()
        {
            readingBody = false;
            bytesRead = 0;
            bodyLength = 0;
            buffer = ByteBuffer.allocate(1 << 20);
            ((Buffer) buffer).clear();
            ((Buffer) buffer).limit(4); // 限制读取4字节
        }

        @Override
        public void handle(final Selector selector, SelectionKey key)
        {
            final SocketChannel sc = (SocketChannel) key.channel();
            int n;
            if (readingBody)
            {
                try
                {
                    n = sc.read(buffer);
                    if (n > 0)
                    {
                        bytesRead += n;
                        lastActiveTime = System.currentTimeMillis();
                        // A body longer than the capacity fills the buffer before it completes;
                        // e.g. a 3,000,000-byte body reads up to 1,048,576 bytes, grows to
                        // 2,097,152, then to 3,000,000.
                        if (bytesRead < bodyLength && !buffer.hasRemaining())
                            growBuffer();
                        if (bytesRead == bodyLength)
                        {
                            ((Buffer) buffer).flip();
                            // 接收到消息后回调给消息频道对象
                            InetSocketAddress address = (InetSocketAddress) sc.socket().getRemoteSocketAddress();
                            // The sender's IP address string is what the receiver gets as the
                            // address.
                            String hostAddress = address.getAddress().getHostAddress();
                            MessageReceiver receiver = getReceiver();
                            // The payload goes out as the backing array plus offset and is
                            // overwritten by the next frame, so the receiver must finish with it
                            // before returning; with no receiver, the frame is discarded.
                            if (receiver != null)
                                receiver.onReceive2(hostAddress, buffer.array(), buffer.arrayOffset(), bodyLength);

                            /*
                             * 准备监听下一个数据包
                             * */

                            ((Buffer) buffer).clear();
                            ((Buffer) buffer).limit(4);
                            // Back to header mode for the next frame.
                            bodyLength = 0;
                            bytesRead = 0;
                            readingBody = false;
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("TcpClient", "read data error...");
                    e.printStackTrace();
                    // -2 marks a failed read, so the shared check below closes the session.
                    n = -2;
                }
            }
            else
            {
                try
                {
                    // A header can arrive split over several reads; the position keeps growing
                    // until it reaches the limit of 4.
                    n = sc.read(buffer);
                    if (buffer.position() == 4)
                    {
                        ((Buffer) buffer).flip();
                        // The wire order is little-endian while ByteBuffer reads big-endian, hence
                        // the reversal: bytes 2C 01 00 00 give 300.
                        bodyLength = Integer.reverseBytes(buffer.getInt());
                        // Zero is a heartbeat and, like a negative value, only refreshes
                        // lastActiveTime and restarts header reading.
                        if (bodyLength > 0)
                        {
                            bytesRead = 0;
                            ((Buffer) buffer).clear();
                            ((Buffer) buffer).limit(Math.min(bodyLength, buffer.capacity()));
                            readingBody = true;
                            lastActiveTime = System.currentTimeMillis();
                        }
                        else
                        {
                            ((Buffer) buffer).clear();
                            ((Buffer) buffer).limit(4);
                            lastActiveTime = System.currentTimeMillis();
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("TcpClient", "read the first four bytes error...");
                    e.printStackTrace();
                    n = -2;
                }
            }
            // A zero-byte read is only logged; -1 (peer closed) or -2 (exception) cancels the key
            // and ends the session.
            if (n == 0)
                Log.w("TcpClient", String.format("read %d bytes", n));
            else if (n < 0)
            {
                key.cancel();
                setDisconnectReason(CLOSE_BY_UNKNOW);
            }
        }

        private void growBuffer()
        {
            // Doubles the capacity but never past bodyLength; the long shift keeps the doubling
            // from overflowing int.
            int capacity = (int) Math.min(bodyLength, (long) buffer.capacity() << 1);
            ByteBuffer larger = ByteBuffer.allocate(capacity);
            ((Buffer) buffer).flip();
            larger.put(buffer);
            buffer = larger;
        }
    }

    /**
     * Runs when OP_CONNECT fires.
     */
    private class ConnectHandler implements SelectionHandler
    {
        @Override
        public void handle(Selector selector, SelectionKey key)
        {
            SocketChannel sc = (SocketChannel) key.channel();
            SelectionKey readKey = null;
            try
            {
                if (sc.isConnectionPending())
                    sc.finishConnect();
                // Registering the same channel with the same selector returns its existing key
                // with the interest set switched from connect to read; attaching then replaces
                // ConnectHandler with a fresh ReadHandler.
                readKey = sc.register(selector, SelectionKey.OP_READ);
                readKey.attach(new ReadHandler());
                sc.socket().setSoTimeout(10000); // 10秒超时
                // A new connection counts as activity, starting the 30 s timeout window.
                lastActiveTime = System.currentTimeMillis();
                connected = true;
                Log.i("TcpClient", String.format("connected to %s:%d", host, port));
                // Callbacks run on the network thread.
                if (callback != null)
                    callback.onConnected(host);
            }
            catch (Exception e)
            {
                Log.e("TcpClient", "client connect fail!");
                e.printStackTrace();
                // On failure connected stays false, so the heartbeat thread neither writes nor
                // times out, and nothing here ends the selector loop.
                if (readKey != null)
                    readKey.cancel();
                connected = false;
                if (callback != null)
                    callback.onConnectFailed(host);
            }
        }
    }

    /**
     * Writes a zero-length frame of four zero bytes and returns 0, or -3 if the write throws; when
     * not connected it only logs and still returns 0.
     */
    private int sendHeartbeat()
    {
        int ret;

        if (connected)
        {
            try
            {
                ((Buffer) heartbeatBuffer).clear();
                heartbeatBuffer.putInt(Integer.reverseBytes(0));
                ((Buffer) heartbeatBuffer).flip();
                int remaining = heartbeatBuffer.limit();
                synchronized (writeLock)
                {
                    // A non-blocking write may take part or none of the frame when the socket send
                    // buffer is full; the loop retries every 1 ms while holding writeLock until
                    // all 4 bytes are out.
                    while (remaining > 0)
                    {
                        int written;
                        if ((written = channel.write(heartbeatBuffer)) > 0)
                            remaining -= written;
                        else
                            try
                            {
                                Thread.sleep(1);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                    }
                }
                ret = 0;
            }
            catch (Exception e)
            {
                Log.e("TcpClient", "write data error...");
                e.printStackTrace();
                ret = -3;
            }
        }
        else
        {
            Log.w("TcpClient", "wait...");
            ret = 0;
        }

        return ret;
    }

    /**
     * 发送一个数据包；同步以免并发调用混用共享的发送缓冲区
     */
    @Override
    public synchronized int send(byte[] buffer, int offset, int count, String address)
    {
        int ret;

        // Returns count on success, 0 when not connected or the payload is too big, and -3 when a
        // write throws.
        if (connected)
        {
            try
            {
                ((Buffer) sendBuffer).clear();
                // The length prefix goes in first; a 100-byte payload becomes a 104-byte frame,
                // with limit 104 after the flip.
                sendBuffer.putInt(Integer.reverseBytes(count));
                // Payloads over 1,048,572 bytes are refused with 0 rather than split.
                if (count > sendBuffer.capacity() - 4)
                {
                    Log.e("TcpClient", "发送数据超过最大限制");
                    ret = 0;
                }
                else
                {
                    int remaining;
                    // A zero count sends a bare header, which the reader treats like a heartbeat.
                    if (count > 0)
                        sendBuffer.put(buffer, offset, count);
                    ((Buffer) sendBuffer).flip();
                    remaining = sendBuffer.limit();
                    synchronized (writeLock)
                    {
                        // Same retry loop as sendHeartbeat: while the peer is not reading, write
                        // returns 0 and this call keeps sleeping 1 ms and retrying.
                        while (remaining > 0)
                        {
                            int written;
                            if ((written = channel.write(sendBuffer)) > 0)
                                remaining -= written;
                            else
                                try
                                {
                                    Thread.sleep(1);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                        }
                    }
                    ret = count;
                }
            }
            catch (Exception e)
            {
                Log.e("TcpClient", "write data error...");
                e.printStackTrace();
                ret = -3;
            }
        }
        else
        {
            ret = 0;
        }

        return ret;
    }

    public void setCallback(TcpClientCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void sendTo(byte[] buffer, int offset, int count, List<String> targets, List<String> failed)
    {
        // Targets are not used: the frame goes over the single connection, and nothing is ever
        // added to failed.
        send(buffer, offset, count, null);
    }

    /**
     * 暂停心跳包的发送
     */
    public void pauseWrites()
    {
        // Only the heartbeat thread checks writeEnabled; send still writes.
        writeEnabled = false;
    }

    /**
     * 绑定消息频道后恢复心跳包的发送
     */
    @Override
    public void setChannel(MessageChannel channel)
    {
        // Binding a channel re-enables heartbeats; unbinding leaves the flag as it is.
        super.setChannel(channel);
        if (channel != null)
            writeEnabled = true;
    }

    /**
     * 启动TCP收发线程
     */
    public void start()
    {
        // Does nothing while a thread reference exists; run never clears it, so after any
        // disconnect stop() must run first.
        if (thread == null)
        {
            stopRequested.set(false);
            thread = new Thread(this);
            thread.start();
            // Blocks the caller, polling every 50 ms, until run sets ready or a failure sets the
            // stop flag; ready is set once the connect is started, not finished, so isConnected
            // may still be false on return.
            while (!stopRequested.get() && !ready)
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
        }
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * 停止TCP收发线程
     */
    public void stop()
    {
        // Because the first cause wins, a stop after an earlier failure keeps the earlier cause.
        setDisconnectReason(CLOSE_BY_REQUEST);
        // Closing the selector wakes a thread blocked in select, so the join below need not wait
        // out the 3 s select timeout.
        IoUtils.close(selector);
        IoUtils.close(channel);
        if (thread != null)
        {
            try
            {
                // The network thread itself joins the heartbeat thread, which can add up to about
                // 500 ms.
                thread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            thread = null;
        }
        // Reset only after the join, so onDisconnected at the end of run still saw connected and
        // the recorded reason.
        connected = false;
        ready = false;
        disconnectReason = CLOSE_BY_UNKNOW;
    }

    @Override
    public void run()
    {
        boolean init;

        try
        {
            selector = Selector.open();
            channel = SocketChannel.open();
            // Non-blocking, so connect below returns at once and completion is reported through
            // OP_CONNECT to ConnectHandler.
            channel.configureBlocking(false);
            channel.socket().setTcpNoDelay(true);
            // 64 KiB socket buffers, with Nagle's algorithm off so small frames such as heartbeats
            // go out without delay.
            channel.socket().setReceiveBufferSize(1 << 16);
            channel.socket().setSendBufferSize(1 << 16);
            channel.register(selector, SelectionKey.OP_CONNECT).attach(new ConnectHandler());
            channel.connect(new InetSocketAddress(InetAddress.getByName(host), port));
            init = true;
        }
        catch (Exception e)
        {
            Log.e("TcpClient", "Init client faild!");
            e.printStackTrace();
            if (callback != null)
                callback.onInitFailed();
            init = false;
            // 初始化失败后结束start()中的等待
            setDisconnectReason(CLOSE_BY_UNKNOW);
        }

        // If stop was requested during setup, ready is never set and the thread ends at once;
        // start stops waiting because the flag is set.
        if (init && !stopRequested.get())
        {
            ready = true;
            Log.i("TcpClient", "Init client success!");

            Thread hbThread = null;

            if (heartbeatEnabled)
            {
                hbThread = new HeartbeatThread();
                hbThread.start();
            }

            while (!stopRequested.get())
            {
                try
                {
                    // The 3 s timeout bounds how long a stop request can go unnoticed if nothing
                    // wakes the selector.
                    int n = selector.select(3000);
                    if (n > 0)
                    {
                        Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                        while (it.hasNext())
                        {
                            final SelectionKey key = it.next();
                            // Removing the key from the selected set is needed, or it would be
                            // handled again on the next pass.
                            it.remove();
                            ((SelectionHandler) key.attachment()).handle(selector, key);
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("TcpClient", "未处理的异常！");
                    e.printStackTrace();
                    // Any exception from a handler or from select ends the session.
                    setDisconnectReason(CLOSE_BY_UNKNOW);
                }
            }

            if (hbThread != null)
            {
                try
                {
                    hbThread.join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // After a successful connect the callback fires with the recorded reason; otherwise
            // the session is only logged as a timeout and no callback is made.
            if (connected)
            {
                Log.i("TcpClient", String.format("disconnected from %s:%d", host, port));
                if (callback != null)
                    callback.onDisconnected(host, disconnectReason);
            }
            else
            {
                Log.w("TcpClient", "连接超时");
            }

            Log.i("TcpClient", "Client exit!");
        }
    }

    /**
     * Wakes every 500 ms for the life of the session, and acts only while connected.
     */
    private class HeartbeatThread extends Thread
    {
        @Override
        public void run()
        {
            int ret;
            while (!stopRequested.get())
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (connected)
                {
                    // A failed heartbeat write ends the session with CLOSE_BY_UNKNOW.
                    if (writeEnabled && (ret = sendHeartbeat()) < 0)
                    {
                        setDisconnectReason(CLOSE_BY_UNKNOW);
                        Log.e("TcpClient", String.format("write %d bytes", ret));
                    }
                    // Only the connect, completed headers and body reads refresh lastActiveTime,
                    // never outgoing heartbeats, so the peer must send something at least every 30
                    // s: with the last data at 0 ms, a check at 30,500 ms exceeds 30,000 and ends
                    // the session with CLOSE_BY_TIMEOUT.
                    if (System.currentTimeMillis() - lastActiveTime > 30000)
                    {
                        Log.e("TcpClient", "没检测到心跳包");
                        setDisconnectReason(CLOSE_BY_TIMEOUT);
                    }
                }
            }
        }
    }
}
