/*
 * A device parsed from server JSON; its id and name can be set later, while type, series id and
 * controller id are fixed at construction.
 */
package com.priridor.shome.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能家居设备
 */
public class Device {

	private int id;

	private String name;//设备名称

	private int type;//型号类型(灯为开关路数)

	private int modelId;//系列id

	private int controllerId;//控制器id

	/**
	 * Leaves every number at 0 and the name null, unlike jsonTransformBean, which gives "" for a
	 * missing name.
	 */
	public Device() {
	}

	public Device(int id, String name, int type, int modelId, int controllerId) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.modelId = modelId;
		this.controllerId = controllerId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public int getModelId() {
		return modelId;
	}

	public int getControllerId() {
		return controllerId;
	}

	/**
	 * json转对象
	 * @param json
	 * @return Device对象
	 */
	public static Device jsonTransformBean(JSONObject json) throws JSONException {
		// Missing numbers give 0 and a missing name gives "".
		int id = json.optInt("id");
		String name = json.optString("name");
		int type = json.optInt("type");
		int modelId = json.optInt("modelId");
		// For example, {"id":5,"name":"Lamp","type":2} gives type 2 with modelId and controllerId
		// 0; optInt also accepts a number sent as a string, such as "2".
		int controllerId = json.optInt("controllerId");
		return new Device(id, name, type, modelId, controllerId);
	}
}
