/*
 * A Message2 holding one public int action code, with no behaviour.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 通用命令：0 结束连接
 */
public class MsgCommon extends Message2 {

	public int action;
}
