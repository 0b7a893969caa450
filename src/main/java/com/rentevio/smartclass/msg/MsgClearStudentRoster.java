package com.rentevio.smartclass.msg;

import com.rentevio.msg.Message2;

/**
 * 清空学生名单
 */
public class MsgClearStudentRoster extends Message2 {
}
