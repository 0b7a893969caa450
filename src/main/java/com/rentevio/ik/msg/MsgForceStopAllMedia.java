package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 停止所有媒体
 */
public class MsgForceStopAllMedia extends Message2 {
}
