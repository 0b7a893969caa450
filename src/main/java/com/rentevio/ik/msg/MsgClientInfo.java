/*
 * A Message2 with public fields for MAC, platform, version code and name, and an admin flag.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 客户端信息，收到服务器信息后发送
 */
public class MsgClientInfo extends Message2 {

	public String mac;
	public String platform;
	public int versionCode;
	public String versionName;
	public boolean admin;
}
