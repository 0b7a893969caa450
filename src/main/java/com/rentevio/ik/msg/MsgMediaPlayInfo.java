/*
 * A Message2 with public position and duration fields and the seek and pause capability flags.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 媒体播放进度（毫秒）
 */
public class MsgMediaPlayInfo extends Message2 {

	public long position;
	public long duration;
	public boolean canSeek;
	public boolean canPause;
}
