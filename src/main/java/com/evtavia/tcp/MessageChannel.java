/*
 * Abstracts a message endpoint that queues outgoing messages for lists of addresses, hands
 * incoming ones to registered listeners and accepts tasks to run later.
 */
package com.evtavia.tcp;

import android.content.Context;

import com.rentevio.msg.Message2;

import java.util.List;

public interface MessageChannel
{
    /**
     * @return 本地地址
     */
    String getAddress();

    Context getContext();

    void send(List<String> address, Message2 msg);

    void addListener(MessageService.MessageListener l);

    void post(Runnable task);

    void removeListener(MessageService.MessageListener l);

    int getPendingCount();
}
