/*
 * A small serializable value with an id, name and code, built from a server JSON object by
 * jsonTransformBean; only the name can change afterwards.
 */
package com.priridor.shome.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用实体: 编号、名称、代码(控制器、设备类型、品牌、系列的列表项)
 */
public class AbstractEntity implements Serializable {

	/**
	 * Lists of these are passed between screens as Serializable intent extras.
	 */
	private static final long serialVersionUID = 1L;

	private int id;

	private String name;//名称

	private String code;//编号

	/**
	 * Values are stored as given; a null name or code is accepted here.
	 */
	public AbstractEntity(int id, String name, String code) {
		this.id = id;
		this.name = name;
		this.code = code;
	}

	/**获得id
	 * @return
	 */
	public int getId() {
		return id;
	}

	/**获得名称
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**设置名称
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**获得编号
	 * @return
	 */
	public String getCode() {
		return code;
	}

	/**
	 * json转对象
	 * @param json
	 * @return AbstractEntity对象
	 */
	public static AbstractEntity jsonTransformBean(JSONObject json) throws JSONException {
		// A missing id gives 0 and missing strings give "".
		int id = json.optInt("id");
		// Unknown keys are ignored; for example, {"id":3,"name":"A"} gives id 3, name "A" and code
		// "".
		String name = json.optString("name");
		String code = json.optString("code");
		return new AbstractEntity(id, name, code);
	}
}
