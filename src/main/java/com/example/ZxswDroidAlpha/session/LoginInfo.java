/*
 * Plain data holder for login results. AppSettings stores it as Gson JSON.
 */
package com.example.ZxswDroidAlpha.session;

public class LoginInfo {
	public String serverAddress;
	public String userName;
	public String userId;
	public String companyName;
	public String expireTime;
	public String token;
}
