/*
 * A Message2 with public action, bytes and offset fields and no constructor of its own.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 录制命令：1 设置码率，4 跳转
 */
public class MsgMediaPlayer extends Message2 {

	public int action;
	public int bytes;
	public long offset;
}
