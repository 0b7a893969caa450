package com.rentevio.smartclass.msg;

import com.rentevio.msg.Message2;

/**
 * 全部学生
 */
public class MsgStudentRoster extends Message2 {

	public Student[] students;

	public static class Student {
		public String id;
		public String name;
		public boolean online;
		public String photo;
	}
}
