/*
 * A Message2 holding the brush state code in one public int field.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 画笔状态：1 已打开，其他为已关闭
 */
public class MsgBrushState extends Message2 {

	public int state;
}
