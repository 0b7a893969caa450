package com.rentevio.smartclass.msg;

import com.rentevio.msg.Message2;

/**
 * 删除学生
 */
public class MsgRemoveStudent extends Message2 {

	public String id;
}
