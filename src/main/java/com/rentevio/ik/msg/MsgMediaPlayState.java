package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 媒体播放状态：1 开始，2 暂停，3 继续，其他为停止
 */
public class MsgMediaPlayState extends Message2 {

	/**
	 * 1 started, 2 paused, 3 resumed; 0 or any other value means stopped.
	 */
	public int state;
}
