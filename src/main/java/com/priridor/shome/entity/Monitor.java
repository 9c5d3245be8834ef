/*
 * A network camera record parsed from server JSON, holding its id, name, access address and admin
 * password; all are fixed after construction and exposed only through getters.
 */
package com.priridor.shome.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络摄像头
 */
public class Monitor {

	private int id;

	private String name;//摄像头名称

	private String domain;//访问地址

	private String password;//admin 用户的密码

	public Monitor(int id, String name, String domain, String password) {
		this.id = id;
		this.name = name;
		this.domain = domain;
		this.password = password;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDomain() {
		return domain;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * json转对象
	 * @param json
	 * @return Monitor对象
	 */
	public static Monitor jsonTransformBean(JSONObject json) throws JSONException {
		// Missing strings give "".
		int id = json.optInt("id");
		String name = json.optString("name");
		String domain = json.optString("domain");
		String password = json.optString("password");
		// For example, {"id":4,"name":"Door"} gives a domain of "" and a password of "", so
		// callers get empty strings back rather than null.
		return new Monitor(id, name, domain, password);
	}
}
