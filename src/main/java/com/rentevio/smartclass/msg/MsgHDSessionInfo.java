package com.rentevio.smartclass.msg;

import com.rentevio.msg.Message2;

/**
 * 会话信息：用户验证通过
 */
public class MsgHDSessionInfo extends Message2 {
}
