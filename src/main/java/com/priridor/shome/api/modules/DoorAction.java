/*
 * Builds JSON request bodies for door access operations and hands each one to the inherited
 * sentBefore, together with a fixed action path and the caller's AcceptorCallback<SimpleData>.
 * Every public method is static, keeps no state and follows one shape: create a JSONObject, put
 * the ids, names or schedule fields, serialise it with toString, then send. The fortify-time
 * methods also nest one JSON object per schedule entry inside a "times" array. A JSONException
 * during building is printed, and the method returns without calling sentBefore, so the callback
 * is not handed on.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.socket.support.ResultDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorAction extends ApiAction {
	/**
	 * 查询房间下的门禁
	 */
	private static final String LIST_DOOR_ACTION = "/door/doorlist";
	/**
	 * 绑定门禁的action
	 */
	private static final String BIND_DOOR_ACTION = "/door/binddoor";
	/**
	 * 解绑门禁的action
	 */
	private static final String UNBIND_DOOR_ACTION = "/door/unbinddoor";
	/**
	 * 开门禁的action
	 */
	private static final String OPEN_DOOR_ACTION = "/door/open";
	/**
	 * 修改门禁的action
	 */
	private static final String UPDATE_DOOR_ACTION = "/door/update";
	/**
	 * 通过房间Id查询小区门禁的action
	 */
	private static final String LIST_ZONE_DOOR_ACTION = "/entranceguard/listentranceguard";
	/**
	 * 打开小区门禁的action
	 */
	private static final String OPEN_ZONE_DOOR_ACTION = "/entranceguard/open";
	/**
	 * 采集小区门禁视频的action
	 */
	private static final String GATHER_DOOR_VIDEO_ACTION = "/pic/catchpic";

	/**
	 * Path for loadFortify. It is the same string as GET_FORTIFY_ACTION, so loadFortify and
	 * getFortify send identical requests for the same doorId.
	 */
	private static final String LOAD_FORTIFY_ACTION = "/door/getdoorfortifytime";

	/**
	 * Used by addFortifyTime, whose entries carry no time id.
	 */
	private static final String ADD_FORTIFY_TIME_ACTION = "/door/adddoorfortifytime";

	/**
	 * Used by updateFortifyTime, whose entries each carry a "timeId".
	 */
	private static final String UPDATE_FORTIFY_TIME_ACTION = "/door/updatedoorfortifytime";

	/**
	 * Used by deleteFortifyTimeById, which names the entry with the key "id" rather than "timeId".
	 */
	private static final String DELETE_FORTIFY_TIME_ACTION = "/door/deletedoorfortifytime";

	/**
	 * Used by setFortify, which sends the on/off flag under the key "type".
	 */
	private static final String SET_FORTIFY_ACTION = "/door/setdoorfortifytime";

	private static final String GET_FORTIFY_ACTION = "/door/getdoorfortifytime";

	/**
	 * Path used by doorStatus, whose body holds only doorId.
	 */
	private static final String DOOR_STATUS_ACTION = "/door/doorstauts";

	/**
	 * 绑定门禁
	 * 
	 * @param homeId
	 *            房间id
	 * @param code
	 *            绑定码
	 * @param name
	 *            别名
	 * @param activateCode
	 *            激活码
	 * @param callback
	 *            回调接口
	 */
	public static void bind(int homeId, String code, String name,
			String activateCode, AcceptorCallback<SimpleData> callback) {
		try {
			// All four fields go into one flat object. For example, homeId 12, code "A1", name
			// "Front" and activateCode "X9" give
			// {"homeId":12,"code":"A1","name":"Front","activateCode":"X9"}. A null string is left
			// out rather than sent as null, because JSONObject.put with a null value removes the
			// key.
			JSONObject message = new JSONObject();
			message.put("homeId", homeId);
			message.put("code", code);
			message.put("name", name);
			message.put("activateCode", activateCode);
			sentBefore(BIND_DOOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解绑门禁
	 * 
	 * @param doorId
	 *            门禁Id
	 * @param callback
	 *            回调接口
	 */
	public static void unbind(int doorId, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// The door is named by doorId alone.
			message.put("doorId", doorId);
			sentBefore(UNBIND_DOOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开门禁
	 * 
	 * @param doorId
	 *            门禁Id
	 * @param callback
	 *            回调接口
	 */
	public static void open(int doorId, AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// Same one-field body as unbind, sent to OPEN_DOOR_ACTION instead.
			message.put("doorId", doorId);
			sentBefore(OPEN_DOOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过Id修改名称
	 * 
	 * @param doorId
	 *            门禁Id
	 * @param name
	 *            门禁名称
	 * @param callback
	 *            回调接口
	 */
	public static void update(int doorId, String name,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("doorId", doorId);
			// doorId selects the door, and name is the only value changed.
			message.put("name", name);
			sentBefore(UPDATE_DOOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过房间Id查找门禁信息
	 * 
	 * @param homeId
	 *            房间Id
	 * @param callback
	 *            回调接口
	 */
	public static void findDoorsWithHome(int homeId,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// Uses the same "homeId" key as findZoneDoorsWithHome but a different path.
			message.put("homeId", homeId);
			sentBefore(LIST_DOOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过房间Id查询小区门禁
	 * 
	 * @param homeID
	 *            房间Id
	 * @param callback
	 *            回调接口
	 */
	public static void findZoneDoorsWithHome(int homeID,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// The parameter homeID is sent under the key "homeId", the same key that
			// findDoorsWithHome uses.
			message.put("homeId", homeID);
			sentBefore(LIST_ZONE_DOOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 打开小区门禁
	 * 
	 * @param num
	 *            小区门禁编号
	 * @param callback
	 *            回调接口
	 */
	public static void openZoneDoor(String num,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// Zone doors are named by the string num rather than an int doorId, so the body is
			// just {"num": num}.
			message.put("num", num);
			sentBefore(OPEN_ZONE_DOOR_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 采集视频
	 * 
	 * @param catchKey
	 *            采集key
	 * @param callback
	 *            回调接口
	 */
	public static void gatherVideo(String catchKey,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("catchKey", catchKey);
			// Unlike the other methods here, this calls the sentBefore overload that takes a
			// ResultDecoder array, passing an empty one.
			sentBefore(GATHER_DOOR_VIDEO_ACTION, message.toString(), callback,
					new ResultDecoder[0]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载设防时间方案
	 * 
	 * @param doorId
	 *            门Id
	 * @param callback
	 *            回调接口
	 */
	public static void loadFortify(int doorId,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// Same body and path as getFortify.
			message.put("doorId", doorId);
			sentBefore(LOAD_FORTIFY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加时间处理方案
	 * 
	 * @param doorId
	 *            门Id
	 * @param weeks
	 *            周数
	 * @param startTimes
	 *            开始时间 HH:mm
	 * @param endTimes
	 *            结束时间 HH:mm
	 * @param callback
	 *            回调接口
	 */
	public static void addFortifyTime(int doorId, String[] weeks,
			String[] startTimes, String[] endTimes,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// One JSON object per index i is appended to this array, so its length ends up equal
			// to weeks.length.
			JSONArray times = new JSONArray();
			message.put("doorId", doorId);
			// weeks.length drives the loop, so startTimes and endTimes must each have at least
			// that many elements. A shorter array throws ArrayIndexOutOfBoundsException, which the
			// catch below does not handle, and extra elements are ignored. Example: weeks
			// {"1","5"}, startTimes {"08:00","09:30"} and endTimes {"18:00","17:00"} give times
			// [{"week":"1","startTime":"08:00","endTime":"18:00"},{"week":"5","startTime":"09:30","endTime":"17:00"}].
			// An empty weeks array sends "times":[].
			for (int i = 0; i < weeks.length; i++) {
				JSONObject time = new JSONObject();
				time.put("week", weeks[i]);
				time.put("startTime", startTimes[i]);
				time.put("endTime", endTimes[i]);
				times.put(time);
			}
			message.put("times", times);
			sentBefore(ADD_FORTIFY_TIME_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新时间处理方案
	 * 
	 * @param doorId
	 *            门Id
	 * @param ids
	 *            时间Id
	 * @param weeks
	 *            周数
	 * @param startTimes
	 *            开始时间 HH:mm
	 * @param endTimes
	 *            结束时间 HH:mm
	 * @param callback
	 *            回调接口
	 */
	public static void updateFortifyTime(int doorId, int[] ids, String[] weeks,
			String[] startTimes, String[] endTimes,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			JSONArray times = new JSONArray();
			message.put("doorId", doorId);
			// Same length rule as addFortifyTime, now including ids. ids, startTimes and endTimes
			// are all read at index i up to weeks.length, so each must be at least that long.
			for (int i = 0; i < weeks.length; i++) {
				JSONObject time = new JSONObject();
				// ids[i] goes under "timeId" and is paired by position with weeks[i],
				// startTimes[i] and endTimes[i].
				time.put("timeId", ids[i]);
				time.put("week", weeks[i]);
				time.put("startTime", startTimes[i]);
				time.put("endTime", endTimes[i]);
				times.put(time);
			}
			message.put("times", times);
			sentBefore(UPDATE_FORTIFY_TIME_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过id删除时间处理方案
	 * 
	 * @param doorId
	 *            门Id
	 * @param id
	 *            时间Id
	 * @param callback
	 *            回调接口
	 */
	public static void deleteFortifyTimeById(int doorId, int id,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("doorId", doorId);
			// The time entry is sent as "id" next to doorId, not as "timeId" the way
			// updateFortifyTime sends it.
			message.put("id", id);
			sentBefore(DELETE_FORTIFY_TIME_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置布防
	 * 
	 * @param doorId
	 *            门Id
	 * @param enabled
	 *            是否布防,发送为 1 或 0
	 * @param callback
	 *            回调接口
	 */
	public static void setFortify(int doorId, boolean enabled,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("doorId", doorId);
			// The boolean is mapped to an int, so true sends "type":1 and false sends "type":0.
			message.put("type", enabled ? 1 : 0);
			sentBefore(SET_FORTIFY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取设防信息
	 * 
	 * @param doorId
	 *            门Id
	 * @param callback
	 *            回调接口
	 */
	public static void getFortify(int doorId,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("doorId", doorId);
			sentBefore(GET_FORTIFY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void doorStatus(int doorId,
			AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			// Body holds only doorId, like unbind and open.
			message.put("doorId", doorId);
			sentBefore(DOOR_STATUS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
