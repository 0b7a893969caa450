package com.rentevio.ik.discovery;

import android.util.Log;

import com.evtavia.tcp.MessageChannel;
import com.evtavia.tcp.MessageService;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.msg.Message2;

/**
 * Tracks the state of the live (casting) stream from the messages the session sends: open after
 * MsgLiveOpen, closed after MsgLiveClose, logging the number of frames sent in between. It is
 * active between startTracking() and reset(), and consumes no incoming message.
 */
public class LiveStreamHandler implements MessageService.MessageListener {
    private volatile boolean scheduled;
    private volatile boolean open;
    private volatile long frames;

    /** Starts tracking, at the start of a session. */
    public void startTracking() {
        open = false;
        frames = 0;
        // Set last, so a message seen as tracked finds the counters already reset.
        scheduled = true;
    }

    /** Stops tracking and forgets the stream, at the end of a session. */
    public void reset() {
        scheduled = false;
        open = false;
        frames = 0;
    }

    /** Sees every outgoing message; called on any thread, once per frame while casting. */
    public void onSend(Message2 msg) {
        if (!scheduled) return;
        if (msg instanceof MsgLiveData) {
            // Frames count only while open; data before an open is ignored.
            if (open) frames++;
        } else if (msg instanceof MsgLiveOpen) {
            open = true;
            // Each open starts the count again.
            frames = 0;
        } else if (msg instanceof MsgLiveClose) {
            if (open) Log.i("LiveStreamHandler", "live stream closed after " + frames + " frames");
            open = false;
        }
    }

    @Override
    public boolean onMessage(MessageChannel channel, String address, Message2 msg) {
        // false leaves every incoming message for the other listeners.
        return false;
    }
}
