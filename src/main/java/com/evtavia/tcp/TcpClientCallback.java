package com.evtavia.tcp;

/**
 * reason in onDisconnected is one of TcpClient's CLOSE_BY values: request, timeout or unknown.
 */
public interface TcpClientCallback
{
    /**
     * 客户端初始化失败回调
     */
    void onInitFailed();

    /**
     * 连接服务器成功回调
     *
     * @param address 服务器地址
     */
    void onConnected(String address);

    /**
     * 连接服务器失败回调
     *
     * @param address 服务器地址
     */
    void onConnectFailed(String address);

    /**
     * 断开服务器连接回调
     *
     * @param address 服务器地址
     * @param reason  断开连接原因
     */
    void onDisconnected(String address, int reason);
}
