/*
 * An electronic key parsed from server JSON: the id is fixed, while the name and enabled flag can
 * be changed after construction.
 */
package com.priridor.shome.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电子钥匙
 */
public class EKey {

	private int id;

	private String name;//电子钥匙名称

	private boolean enabled;//启用标识

	public EKey(int id, String name, boolean enabled) {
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

	public void setName(String name) {
		this.name = name;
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
	 * @return EKey对象
	 */
	public static EKey jsonTransformBean(JSONObject json) throws JSONException {
		// enabled is a JSON boolean, as /electronkey/addelectronkey sends it.
		int id = json.optInt("id");
		String name = json.optString("name");
		// A missing enabled value counts as disabled; the explicit false default matches what
		// optBoolean returns without one.
		boolean enabled = json.optBoolean("enabled", false);
		return new EKey(id, name, enabled);
	}
}
