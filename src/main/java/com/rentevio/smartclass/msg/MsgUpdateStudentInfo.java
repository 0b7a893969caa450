package com.rentevio.smartclass.msg;

import com.rentevio.msg.Message2;

/**
 * 学生信息变化
 */
public class MsgUpdateStudentInfo extends Message2 {

	public String id;
	public String name;
	public String photo;
	public boolean online;
}
