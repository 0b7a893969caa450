package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 文件传输：4 文件信息，1 开始，2 数据，3 结束，0 完成，-1 接收结果
 */
public class MsgFile extends Message2 {

	public long taskId;
	public int action;
	public String filePath;
	public String fileName;
	public long fileSize;
	/** 2 音视频，1 图片，0 其他 */
	public int resType;
	public String md5;

	public MsgFile() {
	}

	/**
	 * For messages that need only the task and action; other fields stay null or 0.
	 */
	public MsgFile(long taskId, int action) {
		this.taskId = taskId;
		this.action = action;
	}
}
