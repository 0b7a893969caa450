package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 画笔：0 关闭，1 打开，3 设置颜色，5 设置粗细
 */
public class MsgBrush extends Message2 {

	public int action;
	/** 画笔颜色 (action 3) */
	public int color;
	/** 画笔粗细 (action 5) */
	public int size;

	/**
	 * color and size stay 0 unless set for actions 3 and 5.
	 */
	public MsgBrush(int action) {
		this.action = action;
	}
}
