/*
 * A Message2 of public fields only: the server's FTP and HTTP URLs, name, screen size, platform,
 * client limit and a version flag.
 */
package com.rentevio.ik.msg;

import com.rentevio.msg.Message2;

/**
 * 服务器信息，连接后由服务器发送
 */
public class MsgServerInfo extends Message2 {

	public String ftpUrl;
	public String httpUrl;
	public String name;
	public int screenWidth;
	public int screenHeight;
	public String platform;
	public int maxClients;
	public boolean version5x;
}
