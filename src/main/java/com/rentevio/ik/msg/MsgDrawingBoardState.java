/*
 * A Message2 holding the drawing-board state code in one public int.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 画板状态：1 已打开，其他为已关闭
 */
public class MsgDrawingBoardState extends Message2 {

	public int state;
}
