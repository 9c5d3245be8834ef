/*
 * One push message type and whether the user receives it, parsed from server JSON; the id and name
 * are fixed, and only the enabled flag can change afterwards.
 */
package com.priridor.shome.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息推送设置
 */
public class MessageSetting {

	private int id;//消息类型id

	private String name;//消息类型名称

	private boolean enabled;//是否接收

	public MessageSetting(int id, String name, boolean enabled) {
		this.id = id;
		this.name = name;
		this.enabled = enabled;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * json转对象
	 * @param json
	 * @return MessageSetting对象
	 */
	public static MessageSetting jsonTransformBean(JSONObject json) throws JSONException {
		int id = json.optInt("id");
		String name = json.optString("name");
		// enabled is the number 1 or 0, as /message/setting sends it.
		boolean enabled = json.optInt("enabled") == 1;
		// For example, {"id":2,"name":"Alarm","enabled":1} gives enabled true; 0, a missing value
		// or any other number gives false.
		return new MessageSetting(id, name, enabled);
	}
}
