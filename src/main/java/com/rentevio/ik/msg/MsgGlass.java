/*
 * A Message2 whose constructor sets the single magnifier action code.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 放大镜：0 关闭，1 打开
 */
public class MsgGlass extends Message2 {

	public int action;

	public MsgGlass(int action) {
		this.action = action;
	}
}
