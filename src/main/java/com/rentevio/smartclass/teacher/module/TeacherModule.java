package com.rentevio.smartclass.teacher.module;

import android.content.Context;

import com.evtavia.tcp.MessageChannel;
import com.evtavia.tcp.MessageService;
import com.rentevio.msg.Message2;

/**
 * A part of the class service. It is offered each message from the class server before the
 * service handles it, and is started and stopped with the class.
 */
public abstract class TeacherModule implements MessageService.MessageListener {
    public void start(Context context) {
    }

    public void stop(Context context) {
    }

    @Override
    public boolean onMessage(MessageChannel channel, String address, Message2 msg) {
        // Returning false passes the message to the next listener and finally to the service. A
        // module returns true to take it.
        return false;
    }
}
