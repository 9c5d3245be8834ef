/*
 * Requests paged history records. Each call builds a JSON body of an owner id plus startIndex and
 * limit, and passes it to the inherited sentBefore with a fixed path and the caller's callback.
 * Five methods are scoped to a home by homeId and three to a single door by doorId; they differ
 * only in that key and in the path. No paging arithmetic happens here: startIndex and limit are
 * sent exactly as given, and any stepping through pages is left to the caller.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAction extends ApiAction {
	/**
	 * 查询房间内开门历史信息的Action
	 */
	private static final String HOME_OPENDOOR_HISTORY_ACTION = "/history/openhistory";
	
	/**
	 * 查询房间内警报历史信息的Action
	 */
	private static final String HOME_ALARM_HISTORY_ACTION = "/history/alarmhistory";
	
	/**
	 * 查询房间内访客历史信息的Action
	 */
	private static final String HOME_VISIT_HISTORY_ACTION = "/history/visithistory";
	
	/**
	 * 查询房间内授权历史信息的Action
	 */
	private static final String HOME_AUTH_HISTORY_ACTION = "/history/authorityhistory";
	
	/**
	 * 查询房间内防区历史信息的Action
	 */
	private static final String HOME_FORTIFY_HISTORY_ACTION = "/history/fortifyhistory";
	
	/**
	 * 查询门禁历史信息的Action
	 */
	private static final String DOOR_OPENDOOR_HISTORY_ACTION = "/door/openhistory";
	
	/**
	 * 查询呼叫信息的Action
	 */
	private static final String DOOR_BELL_HISTORY_ACTION = "/door/doorbellhistory";
	
	/**
	 * 查询警报信息的Action
	 */
	private static final String DOOR_ALARM_HISTORY_ACTION = "/door/alarmhistory";
	
	/**
	 * 显示房间内开门历史信息
	 * @param homeId
	 * @param startIndex
	 * @param limit
	 * @param callback
	 */
	public static void openHistoryWithHome(int homeId, int startIndex, int limit, AcceptorCallback<SimpleData> callback) {
		// A fresh JSONObject is built per call, so concurrent calls share nothing in this class.
		JSONObject message = new JSONObject();
		try {
			message.put("homeId", homeId);
			// startIndex and limit are not checked here, so zero or negative values reach
			// sentBefore unchanged.
			message.put("startIndex", startIndex);
			message.put("limit", limit);
			sentBefore(HOME_OPENDOOR_HISTORY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示房间内报警记录
	 * @param homeId
	 * @param startIndex
	 * @param limit
	 * @param callback
	 */
	public static void alarmHistoryWithHome(int homeId, int startIndex, int limit, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("homeId", homeId);
			message.put("startIndex", startIndex);
			message.put("limit", limit);
			// Same three-field body as openHistoryWithHome; only the path differs.
			sentBefore(HOME_ALARM_HISTORY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示房间内访客记录
	 * @param homeId
	 * @param startIndex
	 * @param limit
	 * @param callback
	 */
	public static void visitHistoryWithHome(int homeId, int startIndex, int limit, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("homeId", homeId);
			message.put("startIndex", startIndex);
			message.put("limit", limit);
			// Visit records use the identical homeId, startIndex and limit body.
			sentBefore(HOME_VISIT_HISTORY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示房间内授权记录
	 * @param homeId
	 * @param startIndex
	 * @param limit
	 * @param callback
	 */
	public static void authorityHistoryWithHome(int homeId, int startIndex, int limit, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("homeId", homeId);
			message.put("startIndex", startIndex);
			message.put("limit", limit);
			// Authority records use the same body, sent to HOME_AUTH_HISTORY_ACTION.
			sentBefore(HOME_AUTH_HISTORY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示房间内布防记录
	 * @param homeId 房间id
	 * @param startIndex 开始记录行号
	 * @param limit 显示记录条数
	 * @param callback 回调接口
	 */
	public static void fortifyHistoryWithHome(int homeId, int startIndex, int limit, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("homeId", homeId);
			message.put("startIndex", startIndex);
			message.put("limit", limit);
			// Fortify records for the whole home, separate from the per-door fortify-time calls in
			// DoorAction.
			sentBefore(HOME_FORTIFY_HISTORY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 显示门禁内开门记录
	 * @param doorId 门禁id
	 * @param startIndex 开始记录行号
	 * @param limit 显示记录条数
	 * @param callback 回调接口
	 */
	public static void openHistoryWithDoor(int doorId, int startIndex, int limit, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			// Door-scoped calls swap the homeId key for doorId. This path sits under /door/ rather
			// than /history/, unlike the home-scoped open history.
			message.put("doorId", doorId);
			message.put("startIndex", startIndex);
			message.put("limit", limit);
			sentBefore(DOOR_OPENDOOR_HISTORY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示门禁内呼叫记录
	 * @param doorId 门禁id
	 * @param startIndex 开始记录行号
	 * @param limit 显示记录条数
	 * @param callback 回调接口
	 */
	public static void doorBellHistoryWithDoor(int doorId, int startIndex, int limit, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("doorId", doorId);
			message.put("startIndex", startIndex);
			message.put("limit", limit);
			// Doorbell call records for one door, with the same paging fields.
			sentBefore(DOOR_BELL_HISTORY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示门禁内报警记录
	 * @param doorId 门禁id
	 * @param startIndex 开始记录行号
	 * @param limit 显示记录条数
	 * @param callback 回调接口
	 */
	public static void alarmHistoryWithDoor(int doorId, int startIndex, int limit, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("doorId", doorId);
			message.put("startIndex", startIndex);
			message.put("limit", limit);
			// Alarm records for one door, whereas alarmHistoryWithHome covers the whole home by
			// homeId.
			sentBefore(DOOR_ALARM_HISTORY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
