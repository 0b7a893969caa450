/*
 * A Message2 holding the big screen's width and height as public ints.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 大屏尺寸变化
 */
public class MsgConfigChanged extends Message2 {

	public int screenWidth;
	public int screenHeight;
}
