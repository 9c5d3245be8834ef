/*
 * Builds JSON bodies for home records and property-service binding, and passes each to the
 * inherited sentBefore with a fixed path and the caller's callback. Adding and updating share one
 * path, "/home/save", and differ only in whether homeId is present. The permission lookup needs no
 * fields and sends a literal empty object.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeAction extends ApiAction {
	/**
	 * 房间信息
	 */
	private static final String HOME_INFO_ACTION = "/home/info";
	
	/**
	 * 增加房间action
	 */
	private static final String ADD_HOME_ACTION = "/home/save";
	
	/**
	 * 删除房间的action
	 */
	private static final String DELETE_HOME_ACTION = "/home/delete";
	
	/**
	 * 查询房间权限的action
	 */
	private static final String FIND_HOME_PERMISSION_ACTION = "/home/getPermissions";
	
	/**
	 * 绑定物业的action
	 */
	private static final String BIND_PROPERTY_ACTION = "/home/binding";
	
	/**
	 * 解绑物业的action
	 */
	private static final String UNBIND_PROPERTY_ACTION = "/home/delBinding";
	
	/**
	 * 查询房间信息
	 * @param homeId
	 * @param callback
	 */
	public static void loadHomeInfo(int homeId, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("homeId", homeId);
			sentBefore(HOME_INFO_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 增加房间
	 * @param address 房间地址
	 * @param homeName 房间名称
	 * @param callback 回调接口
	 */
	public static void add(String address, String homeName, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// No homeId is put here; that absence is what separates an add from update's request
			// on the same path.
			message.put("address", address);
			message.put("homeName", homeName);
			sentBefore(ADD_HOME_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新房间
	 * @param homeId 房间id
	 * @param address 房间地址
	 * @param homeName 房间名称
	 * @param callback 回调接口
	 */
	public static void update(int homeId, String address, String homeName, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// homeId is the only field update adds. address and homeName are sent as in add, and
			// both methods go to ADD_HOME_ACTION.
			message.put("homeId", homeId);
			message.put("address", address);
			message.put("homeName", homeName);
			sentBefore(ADD_HOME_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除房间
	 * @param homeId 房间id
	 * @param callback 回调接口
	 */
	public static void delete(int homeId, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// Delete sends the same homeId-only body as loadHomeInfo, to DELETE_HOME_ACTION.
			message.put("homeId", homeId);
			sentBefore(DELETE_HOME_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获得当前账号所有房间的权限
	 * @param callback 回调接口
	 */
	public static void findPermissionWithAllHomes(AcceptorCallback<SimpleData> callback) {
		// No JSONObject is built, so no JSONException can arise and no try block is needed; the
		// body is the fixed string "{}".
		sentBefore(FIND_HOME_PERMISSION_ACTION, "{}", callback);
	}
	
	/**
	 * 房间绑定物业
	 * @param homeId 房间id
	 * @param code pid
	 * @param activateCode 激活码
	 * @param callback 回调接口
	 */
	public static void bindPropertyService(int homeId, String code, String activateCode, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("homeId", homeId);
			// code and activateCode travel with homeId in one object. A null code or activateCode
			// is dropped by JSONObject.put rather than sent as null.
			message.put("code", code);
			message.put("activateCode", activateCode);
			sentBefore(BIND_PROPERTY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解绑房间物业
	 * @param homeId 房间id
	 * @param callback 回调接口
	 */
	public static void unbindPropertyService(int homeId, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// Unbinding sends only homeId; no code is sent.
			message.put("homeId", homeId);
			sentBefore(UNBIND_PROPERTY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
