package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request builders for electronic keys. A JSONException is only printed, so no request is
 * sent and the callback is not invoked by this class.
 */
public class EkeyAction extends ApiAction {
	/**
	 * 显示设备下全部电子钥匙的Action
	 */
	private static final String FIND_ALL_EKEYS_ACTION = "/electronkey/listelectronkey";
	
	/**
	 * 添加电子钥匙的Action
	 */
	private static final String ADD_EKEY_ACTION = "/electronkey/addelectronkey";
	
	/**
	 * 启用或禁用电子钥匙的Action
	 */
	private static final String UPDATE_EKEY_STATUS_ACTION = "/electronkey/updateElectronKeyStatus";
	
	/**
	 * 修改电子钥匙的Action
	 */
	private static final String UPDATE_EKEY_ACTION = "/electronkey/updateElectronKey";
	
	/**
	 * 删除电子钥匙的Action
	 */
	private static final String DELETE_EKEY_ACTION = "/electronkey/deleteelectronkey";

	/**
	 * 显示门下全部电子钥匙
	 * @param doorId 门的id
	 * @param callback 回调接口
	 */
	public static void findAllEkeys(int doorId, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("doorId", doorId);
			sentBefore(FIND_ALL_EKEYS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加电子钥匙
	 * @param code 设备id
	 * @param name 电子钥匙名称
	 * @param enabled 开启或关闭
	 * @param doorId 门ID
	 * @param callback 回调接口
	 */
	public static void addEkey(String code, String name, boolean enabled, int doorId ,AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("code", code);
			message.put("name", name);
			// enabled is sent as a JSON boolean, not as 1/0 like DoorAction.setFortify.
			message.put("enabled", enabled);
			message.put("doorId", doorId);
			sentBefore(ADD_EKEY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 启用或禁用电子钥匙
	 * @param eid ekey id
	 * @param status 开启或关闭
	 * @param callback 回调接口
	 */
	public static void enableOrDisableEkey(int eid, boolean status, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("eid", eid);
			// The flag is sent as a JSON boolean under "status", not under "enabled" as in
			// addEkey.
			message.put("status", status);
			sentBefore(UPDATE_EKEY_STATUS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 修改电子钥匙名称
	 * @param eid ekey id
	 * @param alias 电子钥匙名称
	 * @param callback 回调接口
	 */
	public static void updateEkeyWithName(int eid, String alias, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("eid", eid);
			// The new name is sent under "alias", while addEkey sends it as "name".
			message.put("alias", alias);
			sentBefore(UPDATE_EKEY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除电子钥匙
	 * @param eid ekey id
	 * @param callback 回调接口
	 */
	public static void deleteEkeyById(int eid, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("eid", eid);
			sentBefore(DELETE_EKEY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
