package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 心跳消息，收到时丢弃
 */
public class MsgHeartbeat extends Message2 {
}
