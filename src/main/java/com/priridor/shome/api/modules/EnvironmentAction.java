/*
 * Queries a home's environment readings and its automatic-setting info, and submits a new
 * automatic setting. Each call builds a JSON body and passes it to the inherited sentBefore with a
 * fixed path and the caller's callback. Both queries send only homeId, while the setting call
 * sends twelve flat fields.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvironmentAction extends ApiAction {

	/**
	 * 查询房间的环境信息action
	 */
	private static final String FIND_HOME_ENV_ACTION = "/ev/getEv";

	/**
	 * 查询房间的自动设置信息action
	 */
	private static final String FIND_AUTO_SETTING_INFO_ACTION = "/ev/settingInfo";

	/**
	 * 设置房间的自动设置信息action
	 */
	private static final String AUTO_SETTING_INFO_ACTION = "/ev/setting";

	/**
	 * 通过房间Id查询房间的环境信息
	 * 
	 * @param homeId
	 *            房间Id
	 * @param callback
	 *            回调接口
	 */
	public static void findEnvWithHome(int homeId,
			AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("homeId", homeId);
			sentBefore(FIND_HOME_ENV_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same one-field body as findEnvWithHome, sent to the settings-info path.
	 */
	public static void findAutoSettingInfo(int homeId,
			AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("homeId", homeId);
			sentBefore(FIND_AUTO_SETTING_INFO_ACTION, message.toString(),
					callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static void autoSettingInfo(int homeId, int temperature,
			float start_tem, float end_tem, int air, float start_air,
			float end_air, float start_pm, float end_pm, float start_humidness,
			float end_humidness, String cityCode,
			AcceptorCallback<SimpleData> callback) {
		JSONObject message = new JSONObject();
		try {
			message.put("homeId", homeId);
			message.put("temperature", temperature);
			// Each float is widened to double by JSONObject.put, so a value that is not exact in
			// binary carries its float error into the text: 0.1f is sent as 0.10000000149011612,
			// while 25.5f is sent as 25.5. A NaN or infinite float makes put throw JSONException,
			// so nothing is sent.
			message.put("start_tem", start_tem);
			message.put("end_tem", end_tem);
			message.put("air", air);
			message.put("start_air", start_air);
			message.put("end_air", end_air);
			message.put("start_pm", start_pm);
			message.put("end_pm", end_pm);
			message.put("start_humidness", start_humidness);
			message.put("end_humidness", end_humidness);
			// A null cityCode is dropped from the object by JSONObject.put rather than sent as
			// null.
			message.put("cityCode", cityCode);
			sentBefore(AUTO_SETTING_INFO_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
