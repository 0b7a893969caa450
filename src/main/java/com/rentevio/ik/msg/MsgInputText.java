/*
 * A Message2 whose constructor sets the one String of typed text.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 输入的文字
 */
public class MsgInputText extends Message2 {

	public String text;

	public MsgInputText(String text) {
		this.text = text;
	}
}
