package com.priridor.shome.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**远程开门权限
 */
public class Door {
	
	private int id;//id
	
	private String doorName;//远程开门
	
	private boolean enabled;//启用标识符
	
	private String catchKey;//编号
	
	public Door(int id, String doorName, boolean enabled, String catchKey){
		this.id = id;
		this.doorName = doorName;
		this.enabled = enabled;
		this.catchKey = catchKey;
	}
	
	/**获得id
	 * @return
	 */
	public int getId() {
		return id;
	}

	/**获得 远程开门
	 * @return
	 */
	public String getDoorName() {
		return doorName;
	}

	/**设置远程开门
	 * @param doorName
	 */
	public void setDoorName(String doorName) {
		this.doorName = doorName;
	}
	
	/**获得 获得启用标识符 
	 * @return
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**获得 获得编号
	 * @return
	 */
	public String getCatchKey() {
		return catchKey;
	}

	/**
	 * json转对象
	 * @param json
	 * @return Door对象
	 */
	public static Door jsonTransformBean(JSONObject json) throws JSONException{
		// A missing id gives 0, a missing doorName gives "" and a missing enabled gives false.
		int id = json.optInt("id");
		String doorName = json.optString("doorName");
		boolean enabled = json.optBoolean("enabled", false);
		// The JSON key is the lowercase "catchkey". A missing key gives "".
		String catchKey = json.optString("catchkey", "");
		return new Door(id, doorName, enabled, catchKey);
	}
}
