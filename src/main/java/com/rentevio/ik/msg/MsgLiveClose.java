package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 屏幕直播结束
 */
public class MsgLiveClose extends Message2 {
}
