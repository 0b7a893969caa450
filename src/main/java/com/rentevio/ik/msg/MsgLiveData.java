/*
 * A Message2 that passes the frame bytes to Message2's constructor and keeps frameType beside
 * them.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 屏幕直播的一帧（编码数据作为附加数据）
 */
public class MsgLiveData extends Message2 {

	public int frameType;

	public MsgLiveData(byte[] data, int frameType) {
		super(data);
		this.frameType = frameType;
	}
}
