/*
 * Runs an Android service whose binder is the message endpoint: callers enqueue encoded messages,
 * a background thread drains the queue into whichever transport is attached, and frames delivered
 * to the binder are decoded and offered to listeners in order until one claims them. onCreate
 * builds the binder and starts a connectivity monitor that reports back to this service, and
 * onDestroy stops the monitor and then the send thread. A transport must be attached before queued
 * messages can leave, because a message dequeued while none is attached is dropped. Attach and
 * detach notifications run on the main thread, while listeners run on the thread that delivers
 * incoming data.
 */
package com.evtavia.tcp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.rentevio.msg.Message2;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageService extends Service implements ConnectivityMonitor.ConnectivityListener
{
    /**
     * Returning true marks the message as handled, and listeners registered after this one never
     * see it.
     */
    public interface MessageListener
    {
        boolean onMessage(MessageChannel channel, String address, Message2 msg);
    }

    /**
     * Acts as the bound interface, the outgoing channel and the incoming receiver at once.
     */
    public class ServiceBinder extends Binder implements MessageChannel, MessageReceiver
    {
        /**
         * sendBytes reads this once into a local, so a detach between its null check and the
         * transport call cannot leave it null mid-send.
         */
        private MessageTransport transport;
        /**
         * Copy-on-write, so onReceive2 iterates a snapshot while other threads add or remove
         * listeners.
         */
        private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
        /**
         * Guards the check-and-swap of transport in attach and detach.
         */
        private final Object lock = new Object();
        /**
         * Bound to the main looper, so every task passed to post runs on the main thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * 发送消息的工作线程
         */
        private final SendThread sendThread = new SendThread();

        /**
         * The send thread starts here and keeps polling until stop is called, even before any
         * transport is attached.
         */
        public ServiceBinder(Context context)
        {
            sendThread.start();
        }

        /**
         * @param targets 发送目标，可为空
         * @param buffer  消息内容
         * @param offset  内容偏移量
         * @param count   内容长度
         * @param failed  发送失败的地址列表
         * @return 发送是否成功
         */
        private boolean sendBytes(List<String> targets, byte[] buffer, int offset, int count, List<String> failed)
        {
            boolean result;
            MessageTransport transport = this.transport;
            if (transport != null)
            {
                // With targets, success means the transport added no address to failed; when
                // failed is null there is nothing to check and the result is true.
                if (targets != null)
                {
                    if (failed != null)
                    {
                        transport.sendTo(buffer, offset, count, targets, failed);
                        result = failed.size() == 0;
                    }
                    else
                    {
                        transport.sendTo(buffer, offset, count, targets, null);
                        result = true;
                    }
                }
                else
                {
                    // Broadcast path: success needs every byte reported written, e.g. a 120-byte
                    // message needs n == 120; TcpClient returns 0 when disconnected or oversized
                    // and -3 on a write error.
                    int n = transport.send(buffer, offset, count, null);
                    result = n == count;
                }
            }
            else
            {
                // With no transport, every target counts as failed.
                if (failed != null && targets != null)
                    failed.addAll(targets);
                result = false;
            }
            return result;
        }

        protected void onAttached()
        {
            Log.i(getClass().getSimpleName(), "onAttachMessager");
        }

        protected void onDetached()
        {
            Log.i(getClass().getSimpleName(), "onDetachMessager");
        }

        /**
         * The send thread checks its flag before each message, so anything still queued when stop
         * is requested stays unsent; listeners are cleared only after the thread has exited.
         */
        public void stop(Context context)
        {
            if (sendThread != null)
            {
                sendThread.requestStop();
                try
                {
                    sendThread.join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            listeners.clear();
        }

        /**
         * 绑定消息传输层
         *
         * @param transport 消息传输层
         */
        public void attach(MessageTransport transport)
        {
            // The lock makes check-and-set atomic: of two racing attach calls only one transport
            // is kept, and later calls are ignored until detach clears it.
            synchronized (lock)
            {
                if (this.transport == null)
                {
                    this.transport = transport;
                    // Links the transport back to this binder; for TcpClient this also re-enables
                    // heartbeat writes.
                    this.transport.setChannel(this);
                    // 通知主线程
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onAttached();
                        }
                    });
                }
            }
        }

        /**
         * Fallback when no listener returned true; it only logs.
         */
        protected void onUnhandled(MessageChannel channel, String address, Message2 msg)
        {
            Log.w(getClass().getSimpleName(), String.format("未处理的消息[%s]: %s", address, msg.toString()));
        }

        @Override
        public void addListener(MessageListener l)
        {
            // Listeners equal to one already registered are skipped.
            if (!listeners.contains(l))
                listeners.add(l);
        }

        @Override
        public void post(Runnable task)
        {
            handler.post(task);
        }

        @Override
        public void onReceive2(String address, byte[] buffer, int offset, int count)
        {
            // A frame that fails to decode (null) is dropped without notice; listeners run on
            // whatever thread calls this, not the main thread.
            Message2 msg = Message2.fromBytes(buffer, offset, count);
            if (msg != null)
            {
                // 本地消息处理
                boolean processed = false;
                for (MessageListener l : listeners)
                {
                    // The service's binder field is passed as the channel; with listeners A, B, C
                    // where B returns true, C never sees the message.
                    processed = l.onMessage(MessageService.this.binder, address, msg);
                    if (processed) break;
                }
                if (!processed)
                    onUnhandled(MessageService.this.binder, address, msg);
            }
        }

        @Override
        public void send(List<String> address, Message2 msg)
        {
            // Serialization happens on the caller's thread, and the call returns once the bytes
            // are queued, before anything is written.
            byte[] buffer = msg.toBytes();
            sendThread.enqueue(address, buffer, 0, buffer.length);
        }

        @Override
        public String getAddress()
        {
            return address;
        }

        @Override
        public int getPendingCount()
        {
            // Counts messages queued but not yet taken by the send thread; one currently being
            // written is no longer counted.
            return sendThread.size();
        }

        @Override
        public Context getContext()
        {
            return MessageService.this.getApplicationContext();
        }

        /**
         * 解除消息传输层
         */
        public void detach()
        {
            // Unlinks and drops the transport; messages still queued stay queued but are discarded
            // as the send thread reaches them.
            synchronized (lock)
            {
                if (transport != null)
                {
                    transport.setChannel(null);
                    transport = null;
                    // 通知主线程
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onDetached();
                        }
                    });
                }
            }
        }

        /**
         * One encoded message; null targets means a plain send over the transport instead of
         * sendTo.
         */
        private final class QueuedMessage
        {
            List<String> targets;
            byte[] data;
            int offset;
            int length;

            QueuedMessage(List<String> targets, byte[] data, int offset, int length)
            {
                this.targets = targets;
                this.data = data;
                this.offset = offset;
                this.length = length;
            }
        }

        /**
         * Single consumer that drains the queue in FIFO order, one message per loop pass.
         */
        private final class SendThread extends Thread
        {
            private final List<QueuedMessage> queue;

            private final AtomicBoolean stopped;

            public SendThread()
            {
                // Synchronized so callers' enqueue and this thread's remove don't corrupt the
                // list; only this thread removes, so a size above zero guarantees remove(0)
                // succeeds.
                queue = Collections.synchronizedList(new LinkedList<QueuedMessage>());
                stopped = new AtomicBoolean(false);
            }

            public void requestStop()
            {
                // Takes effect at the next loop check; a message already being sent finishes
                // first.
                stopped.set(true);
            }

            public void enqueue(List<String> address, byte[] data, int offset, int length)
            {
                queue.add(new QueuedMessage(address, data, offset, length));
            }

            int size()
            {
                return queue.size();
            }

            @Override
            public void run()
            {
                // peekTime records the uptime of the last backlog warning.
                long peekTime = 0, logtime;
                while (!stopped.get())
                {
                    int count = queue.size();
                    if (count > 0)
                    {
                        QueuedMessage msg = queue.remove(0);
                        // The result is ignored, so a message that fails or finds no transport is
                        // not retried.
                        sendBytes(msg.targets, msg.data, msg.offset, msg.length, null);
                        // Backlog warning throttled to once per second: count 11 at uptime 5000 ms
                        // with peekTime 0 logs and sets peekTime to 5000, a backlog at 5600 stays
                        // silent, and one at 6001 logs again.
                        if (count > 10)
                        {
                            logtime = SystemClock.uptimeMillis();
                            if (logtime - peekTime > 1000)
                            {
                                Log.w("SendMsgThread", "Message queue size: " + count);
                                peekTime = logtime;
                            }
                        }
                    }
                    else
                        try
                        {
                            // Idle polling interval: a newly queued message waits up to about 15
                            // ms before it is picked up.
                            Thread.sleep(15);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                }
            }
        }

        public Handler getHandler()
        {
            return handler;
        }

        @Override
        public void removeListener(MessageListener l)
        {
            listeners.remove(l);
        }
    }

    /**
     * Every client receives the same binder built in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Returned by the binder's getAddress; null until setAddress is first called.
     */
    private String address;

    @Override
    public void setAddress(String address)
    {
        this.address = address;
    }

    private ServiceBinder binder;
    private ConnectivityMonitor monitor;

    /**
     * Overridable factory so a subclass can supply its own binder; called once, from onCreate.
     */
    protected ServiceBinder createBinder(Context context)
    {
        return new ServiceBinder(context);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Context ctx = getApplicationContext();
        // The binder exists before the monitor starts reporting to this service.
        binder = createBinder(ctx);
        monitor = new ConnectivityMonitor();
        monitor.setListener(this);
        monitor.start(ctx);
    }

    /**
     * 服务被销毁时停止监控
     */
    @Override
    public void onDestroy()
    {
        // Stops the monitor, then blocks until the send thread exits.
        monitor.stop(getApplicationContext());
        binder.stop(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored.
        return START_STICKY;
    }
}
