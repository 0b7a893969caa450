package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 录制状态：0 停止，1 开始，2 暂停，3 继续，4 从指定位置开始
 */
public class MsgMediaRecordState extends Message2 {

	/**
	 * Uses the codes 0 to 4 listed above; paused is carried separately.
	 */
	public int state;
	/** 已录制时长（毫秒） */
	public long position;
	public boolean paused;
}
