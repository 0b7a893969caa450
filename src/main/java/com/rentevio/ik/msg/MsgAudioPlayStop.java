package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 停止播放音频
 */
public class MsgAudioPlayStop extends Message2 {
}
