package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 媒体播放：0 停止，2 暂停，3 播放，4 跳转
 */
public class MsgMediaPlay extends Message2 {

	public int action;
	/** 跳转位置（毫秒） */
	public long position;

	/**
	 * position is read only for action 4 and is in milliseconds.
	 */
	public MsgMediaPlay(int action) {
		this.action = action;
	}
}
