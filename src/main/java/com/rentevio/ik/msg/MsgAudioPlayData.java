package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 播放的音频数据（编码后的数据作为附加数据）
 */
public class MsgAudioPlayData extends Message2 {
}
