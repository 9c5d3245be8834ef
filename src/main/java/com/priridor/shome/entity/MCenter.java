/*
 * Holds a property management center's name, fixed once built; jsonTransformBean reads only the
 * name key of the server's JSON object and ignores any other fields.
 */
package com.priridor.shome.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 物业中心
 */
public class MCenter {

	private String name;//物业中心名称

	public MCenter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * json转对象
	 * @param json
	 * @return MCenter对象
	 */
	public static MCenter jsonTransformBean(JSONObject json) throws JSONException {
		// A missing name gives "", which the screens show as not available.
		return new MCenter(json.optString("name"));
	}
}
