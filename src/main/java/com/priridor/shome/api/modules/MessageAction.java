/*
 * Sets and reads message push preferences by building JSON bodies and passing them to the
 * inherited sentBefore with a fixed path and the caller's callback.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAction extends ApiAction {
	/**
	 * 消息推送的action
	 */
	private static final String MESSAGE_SETTING_ACTION = "/message/setting";
	
	/**
	 * 加载消息推送设置的action
	 */
	private static final String MESSAGE_LOAD_SETTINGS_ACTION = "/message/getSetting";
	
	/**
	 * 设置消息推送
	 * @param userHomeId
	 * @param messageTypeId
	 * @param enabled 消息开关
	 * @param callback
	 */
	public static void setting(int userHomeId, int messageTypeId, int enabled, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("userHomeId", userHomeId);
			message.put("messageTypeId", messageTypeId);
			// enabled is an int sent unchanged, and nothing here limits it to 0 or 1.
			message.put("enabled", enabled);
			sentBefore(MESSAGE_SETTING_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 消息推送设置查询
	 * @param id
	 * @param callback 回调接口
	 */
	public static void loadSettings(int id, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// The settings query names its target with the key "id", not "userHomeId" as setting
			// does.
			message.put("id", id);
			sentBefore(MESSAGE_LOAD_SETTINGS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
