package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 聚光灯：0 关闭，1 打开，3 继续
 */
public class MsgSpot extends Message2 {

	public int action;

	/**
	 * 0 turns the spotlight off, 1 on, 3 continues it.
	 */
	public MsgSpot(int action) {
		this.action = action;
	}
}
