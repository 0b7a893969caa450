package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 自动登录，连接后发送一次
 */
public class MsgStudyoAutoLogin extends Message2 {
}
