package com.rentevio.smartclass.msg;

import com.rentevio.msg.Message2;

/**
 * 点评学生：0 表扬，1 批评
 */
public class MsgReview extends Message2 {

	public int category;
	public int optionIndex;
	public int optionScore;
	public String optionTag;
	public String[] studentIds;
}
