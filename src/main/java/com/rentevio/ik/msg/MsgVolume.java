/*
 * A Message2 holding a single volume value in a public int.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 音量
 */
public class MsgVolume extends Message2 {

	public int volume;
}
