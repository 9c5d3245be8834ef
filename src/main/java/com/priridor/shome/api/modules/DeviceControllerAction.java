/*
 * Builds device control and status messages for air conditioners, lights, curtains and power
 * sockets, then sends them through ApiAction.sentBefore. Optional air conditioner fields are left
 * out instead of being sent as defaults, and on/off flags become 1 or 0 where the server expects
 * numbers. On JSONException nothing is sent and the callback is never called.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceControllerAction extends ApiAction {

	private static final String AIR_CONDITION_SETTING_ACTION = "/aircondition/set";
	private static final String LIGHT_STATUS_ACTION = "/light/stauts";
	private static final String LIGHT_OPEN_ACTION = "/light/open";
	private static final String DRAPES_STATUS_ACTION = "/curtain/getCurtainStatus";
	private static final String DRAPES_OPEN_ACTION = "/curtain/open";
	private static final String POWER_SOCKET_STATUS_ACTION = "/receptacle/stauts";
	private static final String POWER_SOCKET_OPEN_ACTION = "/receptacle/open";

	/**
	 * Uses the same action path as airConditionSetting; only "iSwitch" marks this as an on/off
	 * request.
	 */
	public static final void airConditionSwitch(int modelId, boolean status, int controllerId,
			AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("modelId", modelId);
			message.put("iSwitch", status);
			message.put("controllerId", controllerId);
			sentBefore(AIR_CONDITION_SETTING_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The wind direction argument is sent under the key "winDirect", while wind speed keeps the
	 * key "windPeed".
	 */
	public static final void airConditionSetting(int modelId, int pattern, int windPeed, int windDirect, int temperature, boolean isAddTemp, int modelType, int controllerId, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("modelId", modelId);
			// Zero or negative pattern, windPeed and windDirect are left out: pattern 0 with
			// windPeed 3 sends only "windPeed":3.
			if (pattern > 0) {
				message.put("pattern", pattern);
			}
			if (windPeed > 0) {
				message.put("windPeed", windPeed);
			}
			if (windDirect > 0) {
				message.put("winDirect", windDirect);
			}
			// modelType 1 sends the temperature itself, and a negative one is dropped by the check
			// below. modelType 2 sends 0 when isAddTemp is true and 1 when it is false. Any other
			// type leaves temperature out.
			int tempValue = -1;
			switch (modelType) {
			case 1:
				tempValue = temperature;
				break;
			case 2:
				if (isAddTemp) {
					tempValue = 0;
				} else {
					tempValue = 1;
				}
				break;
			}
			if (tempValue >= 0) {
				message.put("temperature", tempValue);
			}
			message.put("controllerId", controllerId);
			sentBefore(AIR_CONDITION_SETTING_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static final void lightStatus(int id, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("id", id);
			sentBefore(LIGHT_STATUS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * status must not be null, and its length picks which channels are set.
	 */
	public static final void lightOpen(int id, boolean[] status, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("id", id);
			// One flag drives the left channel only. Two flags drive left and right with middle at
			// 0, so {true,false} gives lopen 1, mopen 0, ropen 0. Three flags drive left, middle
			// and right. Any other length sends just the id.
			if (status.length == 1) {
				message.put("lopen", status[0] ? 1 : 0);
				message.put("mopen", 0);
				message.put("ropen", 0);
			} else if (status.length == 2) {
				message.put("lopen", status[0] ? 1 : 0);
				message.put("mopen", 0);
				message.put("ropen", status[1] ? 1 : 0);
			} else if (status.length == 3) {
				message.put("lopen", status[0] ? 1 : 0);
				message.put("mopen", status[1] ? 1 : 0);
				message.put("ropen", status[2] ? 1 : 0);
			}
			sentBefore(LIGHT_OPEN_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static final void drapesStatus(int curtainId, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("curtainId", curtainId);
			sentBefore(DRAPES_STATUS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static final void drapesOpt(int curtainId, int status, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("curtainId", curtainId);
			// status goes out as the int given, with no mapping.
			message.put("open", status);
			sentBefore(DRAPES_OPEN_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static final void powerSocketStatus(int receptacleId, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("receptacleId", receptacleId);
			sentBefore(POWER_SOCKET_STATUS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static final void powerSocketOpt(int receptacleId, boolean status, AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("receptacleId", receptacleId);
			// The boolean becomes 1 or 0 for "open", the same numeric form that lightOpen uses.
			message.put("open", status ? 1 : 0);
			sentBefore(POWER_SOCKET_OPEN_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
