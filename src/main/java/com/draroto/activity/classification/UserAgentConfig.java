/*
 * Holds connection settings: the http scheme on port 80, a host, timeouts of 3000 and 20000, and a
 * username and password.
 */
package com.draroto.activity.classification;

class UserAgentConfig {
	
	public String scheme = "http";// 协议
	public int port = 80; // 端口号

	public String host; // 主机

	public int timeoutConnection = 3000; // 连接超时

	public int timeoutSocket = 20000; // 响应超时
	
	public String username = "";  // 用户名
	
	public String password = ""; // 密码
}
