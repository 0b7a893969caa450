/*
 * A Message2 holding the spotlight state code in one public int.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 聚光灯状态：1 已打开，其他为已关闭
 */
public class MsgSpotState extends Message2 {

	public int state;
}
