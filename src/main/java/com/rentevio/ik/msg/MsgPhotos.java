/*
 * A Message2 whose constructor sets the photo URL array and the index to show.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 在大屏上浏览图片
 */
public class MsgPhotos extends Message2 {

	public String[] urls;
	public int index;

	public MsgPhotos(String[] urls, int index) {
		this.urls = urls;
		this.index = index;
	}
}
