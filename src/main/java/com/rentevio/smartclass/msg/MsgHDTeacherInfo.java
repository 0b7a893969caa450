package com.rentevio.smartclass.msg;

import com.rentevio.msg.Message2;

/**
 * 教师信息，本地头像作为附加数据
 */
public class MsgHDTeacherInfo extends Message2 {

	public String courseSession;
	public String schoolId;
	public String schoolName;
	public String classId;
	public String className;
	public String teacherId;
	public String name;
	public String avatar;
}
