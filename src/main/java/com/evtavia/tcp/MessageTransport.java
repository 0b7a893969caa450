/*
 * Base for transports that send bytes to one or more addresses and hand incoming data to one
 * receiver; subclasses implement both send methods.
 */
package com.evtavia.tcp;

import java.util.List;

/**
 * 消息传输层：发送数据，并把收到的数据交给接收者
 */
public abstract class MessageTransport
{
    private volatile MessageReceiver receiver;

    private volatile MessageChannel channel;

    /**
     * @return 发送的字节数
     */
    public abstract int send(byte[] buffer, int offset, int count, String address);

    /**
     * @param failed 不为空时，加入发送失败的地址
     */
    public abstract void sendTo(byte[] buffer, int offset, int count, List<String> targets, List<String> failed);

    /**
     * 绑定消息频道，收到的数据交给该频道处理
     */
    public void setChannel(MessageChannel channel)
    {
        this.channel = channel;
    }

    public void setReceiver(MessageReceiver receiver)
    {
        this.receiver = receiver;
    }

    /**
     * @return 已绑定的频道，未绑定时为设置的接收者
     */
    protected MessageReceiver getReceiver()
    {
        MessageChannel c = channel;
        // Channel is read once so the check and the cast see the same value; a channel wins only
        // when it also implements MessageReceiver, otherwise the receiver field, possibly null, is
        // returned.
        return c instanceof MessageReceiver ? (MessageReceiver) c : receiver;
    }
}
