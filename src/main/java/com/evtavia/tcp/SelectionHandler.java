/*
 * Callback for one ready key taken from a NIO Selector.
 */
package com.evtavia.tcp;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * 处理选择器就绪的事件
 */
public interface SelectionHandler
{
    void handle(Selector selector, SelectionKey key);
}
