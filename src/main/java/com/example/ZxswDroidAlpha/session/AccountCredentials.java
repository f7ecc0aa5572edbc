/*
 * Plain data holder for login details, remember/auto-login flags and a token.
 */
package com.example.ZxswDroidAlpha.session;

public class AccountCredentials {
	public String serverUrl;
	public String username;
	public String password;
	public boolean remember;
	public boolean autoLogin;
	public String token;
}
