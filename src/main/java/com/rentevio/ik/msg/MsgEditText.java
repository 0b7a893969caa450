/*
 * A Message2 holding the edited text in one public String field.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 编辑的文本
 */
public class MsgEditText extends Message2 {

	public String content;
}
