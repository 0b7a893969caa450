package com.evtavia.tcp;

/**
 * 接收传输层收到的数据包
 */
public interface MessageReceiver
{
    /**
     * @param address 对方地址
     * @param data    数据缓冲区
     * @param offset  数据偏移
     * @param length  数据长度
     */
    void onReceive2(String address, byte[] data, int offset, int length);
}
