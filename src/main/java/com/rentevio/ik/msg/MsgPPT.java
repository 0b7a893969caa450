package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 幻灯片：0 刷新，1 跳转（发送）；2 页面地址，3 清除，4 页面变化（接收）
 */
public class MsgPPT extends Message2 {

	public int action;
	/** 从 0 开始 */
	public int slideIndex;
	/**
	 * urls goes with action 2; slideIndex 0 is the first slide.
	 */
	public String[] urls;
}
