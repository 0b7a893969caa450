/*
 * A Message2 that passes the encoded audio to Message2's constructor and keeps its pts.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 麦克风音频（编码数据作为附加数据）
 */
public class MsgVoiceData extends Message2 {

	public long pts;

	public MsgVoiceData(byte[] data, long pts) {
		super(data);
		this.pts = pts;
	}
}
