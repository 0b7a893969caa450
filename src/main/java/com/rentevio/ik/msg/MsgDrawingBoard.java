/*
 * A Message2 whose constructor sets the single drawing-board action code.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 画板：0 关闭，1 打开
 */
public class MsgDrawingBoard extends Message2 {

	public int action;

	public MsgDrawingBoard(int action) {
		this.action = action;
	}
}
