/*
 * A Message2 whose constructor sets the URL to open and its media type code.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 打开地址：类型 2 音视频，1 图片，0 其他
 */
public class MsgOpenURL extends Message2 {

	public String url;
	public int type;

	public MsgOpenURL(String url, int type) {
		this.url = url;
		this.type = type;
	}
}
