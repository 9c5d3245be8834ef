/*
 * Holds the logged-in user's details. AppContext.login reads the username, password and rememberMe
 * from it to decide what AppConfig keeps, so these must be set before login is called.
 */
package com.priridor.shome.entity;

/**
 * 登录用户信息
 */
public class User {

	private int uid;

	private String username;

	private String password;//明文密码

	private String nick;//昵称

	private String phone;

	private String email;

	private String alias;//推送别名

	/**
	 * When true, login stores the username and password in AppConfig; when false, login removes
	 * them.
	 */
	private boolean rememberMe;//是否记住密码

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}
}
