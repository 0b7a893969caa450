package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 打开大屏的摄像头
 */
public class MsgPCCamera extends Message2 {
}
