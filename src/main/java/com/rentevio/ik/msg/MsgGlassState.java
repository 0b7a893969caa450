/*
 * A Message2 holding the magnifier state code in one public int.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 放大镜状态：1 已打开，其他为已关闭
 */
public class MsgGlassState extends Message2 {

	public int state;
}
