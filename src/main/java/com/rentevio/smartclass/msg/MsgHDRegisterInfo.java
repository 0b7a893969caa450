package com.rentevio.smartclass.msg;

import com.rentevio.msg.Message2;

/**
 * 注册用户
 */
public class MsgHDRegisterInfo extends Message2 {

	public static final int USER_TYPE_TEACHER = 1;

	public int userType;
	public String uniqueId;
}
