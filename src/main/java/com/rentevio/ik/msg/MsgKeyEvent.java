/*
 * A Message2 whose constructor sets the one Android key code it carries.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 按键（Android 键值）
 */
public class MsgKeyEvent extends Message2 {

	public int keyCode;

	public MsgKeyEvent(int keyCode) {
		this.keyCode = keyCode;
	}
}
