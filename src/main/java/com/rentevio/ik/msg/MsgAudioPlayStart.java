/*
 * A Message2 subclass whose constructor sets the audio sample rate and channel count, both kept as
 * public fields.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 开始播放音频，带音频格式
 */
public class MsgAudioPlayStart extends Message2 {

	/** 采样率 */
	public int sampleRate;
	/** 声道数 */
	public int channelCount;

	public MsgAudioPlayStart(int sampleRate, int channelCount) {
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
	}
}
