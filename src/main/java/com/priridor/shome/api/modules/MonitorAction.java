package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request builders for cameras. ADD_MONITOR_ACTION and UPDATE_MONITOR_ACTION share one
 * path, so only the fields sent tell an add from an update.
 */
public class MonitorAction extends ApiAction {
	
	/**
	 * 添加视频的Action
	 */
	private static final String ADD_MONITOR_ACTION = "/camera/save";
	
	/**
	 * 修改视频的Action
	 */
	private static final String UPDATE_MONITOR_ACTION = "/camera/save";
	
	/**
	 * 删除视频的Action
	 */
	private static final String DELETE_MONITOR_ACTION = "/camera/delete";
	
	/**
	 * 查看全部视频的Action
	 */
	private static final String LOAD_MONITORS_ACTION = "/camera/allcamera";
	
	/**
	 * 显示单个视频的Action
	 */
	private static final String FIND_ONE_MONITOR_ACTION = "/camera/camerainfo";
	
	/**
	 * 加载房间视频列表
	 * @param homeId 房间Id
	 * @param callback 回调接口
	 */
	public static void loadAll(int homeId, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("homeId", homeId);
			sentBefore(LOAD_MONITORS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加视频地址
	 * @param homeId 房间id
	 * @param name 别名
	 * @param domain 地址
	 * @param password 密码
	 * @param callback 回调接口
	 */
	public static void addMonitor(int homeId, String name, String domain, String password, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("homeId", homeId);
			message.put("name", name);
			message.put("domain", domain);
			// The password goes into the message body as given. A null password removes the key.
			message.put("password", password);
			sentBefore(ADD_MONITOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 修改视频地址
	 * @param id 视频id
	 * @param name 别名
	 * @param domain 地址
	 * @param password 密码
	 * @param callback 回调接口
	 */
	public static void updateMonitor(int id, String name, String domain, String password, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// Sends "id" and no homeId. This is the only thing that distinguishes this request
			// from addMonitor on the shared path.
			message.put("id", id);
			message.put("name", name);
			message.put("domain", domain);
			message.put("password", password);
			sentBefore(UPDATE_MONITOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除视频地址
	 * @param id 视频id
	 * @param callback 回调接口
	 */
	public static void deleteMonitor(int id, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("id", id);
			sentBefore(DELETE_MONITOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示单个视频地址
	 * @param id 视频id
	 * @param callback 回调接口
	 */
	public static void findOneMonitor(int id, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("id", id);
			sentBefore(FIND_ONE_MONITOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
