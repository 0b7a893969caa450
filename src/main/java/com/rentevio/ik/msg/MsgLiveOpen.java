/*
 * A Message2 with public ints for the live stream's size, bitrate, frame rate and pixel format.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 屏幕直播开始，附加数据为编码器配置
 */
public class MsgLiveOpen extends Message2 {

	public int width;
	public int height;
	public int bitrate;
	public int frameRate;
	public int pixelFormat;
}
