/*
 * A Message2 carrying a key code and a modifier bit mask that the three setters build up.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 按键，带 Shift/Ctrl/Alt 标志
 */
public class MsgKeyEventEx extends Message2 {

	public int keyCode;
	/** 1 Shift，2 Ctrl，4 Alt */
	public int flags;

	public MsgKeyEventEx(int keyCode) {
		this.keyCode = keyCode;
	}

	/**
	 * Each setter ORs in its own bit, so flags combine: Shift then Ctrl gives 3.
	 */
	public void setShiftFlag() {
		flags |= 1;
	}

	public void setCtrlFlag() {
		flags |= 2;
	}

	public void setAltFlag() {
		flags |= 4;
	}
}
