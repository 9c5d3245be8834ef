/*
 * The service stand-in's actions for environment readings and automatic settings ([env]). Part of the stand-in, not the real server.
 * It stands in for the home's sensors too: their readings are the "envReadings" records (one per
 * home) of stubs/data/env.json. The automatic settings are kept per home in "envSettings", under
 * the keys /ev/setting sends, and /ev/settingInfo answers them under the keys the screen reads.
 */
package stub.service;

import org.json.JSONObject;

class EnvActions {

	/** Each key /ev/setting sends, followed by the key /ev/settingInfo answers it under. */
	private static final String[] SETTING_KEYS = {
			"temperature", "temperature", "start_tem", "startTem", "end_tem", "endTem",
			"start_pm", "startPm", "end_pm", "endPm", "air", "air", "start_air", "startAir", "end_air", "endAir",
			"start_humidness", "startHumidness", "end_humidness", "endHumidness"};

	static void register(final ServiceStandIn service) {
		final Store store = service.store;

		service.on("/ev/getEv", (connection, request) -> {
			JSONObject readings = store.find("envReadings", "homeId", request.optInt("homeId"));
			if (readings == null) return ServiceStandIn.reply(false, "暂无该房屋的环境数据");
			JSONObject obj = new JSONObject();
			for (String key : new String[] {"inTemperature", "inHumidity", "inAir", "inPM", "outTemperature", "outHumidity", "outAir", "outPM"}) {
				obj.put(key, readings.opt(key));
			}
			return ServiceStandIn.reply(true, null).put("obj", obj);
		});

		service.on("/ev/settingInfo", (connection, request) -> {
			JSONObject setting = store.find("envSettings", "homeId", request.optInt("homeId"));
			JSONObject obj = new JSONObject();
			for (int i = 0; setting != null && i < SETTING_KEYS.length; i += 2) {
				obj.put(SETTING_KEYS[i + 1], setting.opt(SETTING_KEYS[i]));
			}
			return ServiceStandIn.reply(true, null).put("obj", obj);
		});

		service.on("/ev/setting", (connection, request) -> {
			int homeId = request.optInt("homeId");
			store.remove("envSettings", "homeId", homeId);
			JSONObject setting = new JSONObject().put("homeId", homeId).put("cityCode", request.optString("cityCode"));
			for (int i = 0; i < SETTING_KEYS.length; i += 2) {
				setting.put(SETTING_KEYS[i], request.opt(SETTING_KEYS[i]));
			}
			store.list("envSettings").put(setting);
			return ServiceStandIn.reply(true, "设置成功");
		});
	}
}
