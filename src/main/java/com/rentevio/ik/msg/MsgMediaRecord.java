package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 录制：0 停止，1 开始，2 暂停，3 继续，4 回放
 */
public class MsgMediaRecord extends Message2 {

	public int action;
	/** 使用客户端麦克风 (action 1) */
	public boolean enableClientVoice;

	/**
	 * enableClientVoice stays false unless set before sending a start.
	 */
	public MsgMediaRecord(int action) {
		this.action = action;
	}
}
