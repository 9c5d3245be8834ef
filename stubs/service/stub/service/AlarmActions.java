/*
 * The service stand-in's actions for security alarm modes ([alarm]). Part of the stand-in, not the real server.
 * It keeps each home's alarm state ("alarmStates": homeId, type 0 disarmed / 1 armed / 2 custom,
 * fortifyId of the custom mode in force), its custom modes ("alarmModes": homeId, name, sensorIds,
 * doorIds as comma lists), their periods ("alarmModeTimes": fortifyId, startTime, endTime, week
 * "0" every day or "1,3,7") and the home's sensors ("alarmSensors"; doors are the home's "doors").
 * Each change is written to the home's fortify history ("history", kind "fortify").
 */
package stub.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AlarmActions {

	static void register(final ServiceStandIn service) {
		final Store store = service.store;

		service.on("/fortifytype", (connection, request) -> {
			int homeId = request.optInt("homeId");
			if (HouseActions.userHome(store, connection, homeId) == null) return ServiceStandIn.reply(false, "无权操作该家庭");
			JSONObject state = state(store, homeId);
			JSONArray datas = new JSONArray();
			for (JSONObject mode : store.where("alarmModes", "homeId", homeId)) {
				boolean enabled = state.optInt("type") == 2 && mode.getInt("id") == state.optInt("fortifyId");
				datas.put(new JSONObject().put("id", mode.getInt("id")).put("name", mode.optString("name")).put("enabled", enabled ? 1 : 0));
			}
			return ServiceStandIn.reply(true, null).put("type", state.optInt("type")).put("datas", datas);
		});

		service.on("/setupfortify", (connection, request) -> {
			int homeId = request.optInt("homeId");
			if (HouseActions.userHome(store, connection, homeId) == null) return ServiceStandIn.reply(false, "无权操作该家庭");
			int type = request.optInt("fortifyType", -1);
			JSONObject state = state(store, homeId);
			if (type == 0 || type == 1) {
				state.put("type", type);
				history(store, homeId, type == 1 ? "全部布防" : "全部撤防");
				return ServiceStandIn.reply(true, type == 1 ? "布防成功" : "撤防成功");
			}
			if (type != 2) return ServiceStandIn.reply(false, "布防类型不正确");
			if (!request.has("fortifyId")) {
				state.put("type", 2);
				history(store, homeId, "切换到自定义模式");
				return ServiceStandIn.reply(true, "已切换到自定义模式");
			}
			JSONObject mode = mode(store, homeId, request.optInt("fortifyId"));
			if (mode == null) return ServiceStandIn.reply(false, "自定义模式不存在");
			state.put("type", 2).put("fortifyId", mode.getInt("id"));
			history(store, homeId, "启用自定义模式：" + mode.optString("name"));
			return ServiceStandIn.reply(true, "已启用自定义模式：" + mode.optString("name"));
		});

		service.on("/addfortifyname", (connection, request) -> {
			int homeId = request.optInt("homeId");
			if (HouseActions.userHome(store, connection, homeId) == null) return ServiceStandIn.reply(false, "无权操作该家庭");
			String name = request.optString("name").trim();
			String refused = refuseName(store, homeId, 0, name);
			if (refused != null) return ServiceStandIn.reply(false, refused);
			JSONObject mode = store.add("alarmModes", new JSONObject().put("homeId", homeId).put("name", name)
					.put("sensorIds", "").put("doorIds", ""));
			history(store, homeId, "添加自定义模式：" + name);
			return ServiceStandIn.reply(true, "添加成功").put("obj", new JSONObject().put("id", mode.getInt("id")).put("name", name));
		});

		onMode(service, "/updatefortifyname", (request, homeId, mode) -> {
			String name = request.optString("name").trim();
			String refused = refuseName(store, homeId, mode.getInt("id"), name);
			if (refused != null) return ServiceStandIn.reply(false, refused);
			history(store, homeId, "自定义模式“" + mode.optString("name") + "”改名为：" + name);
			mode.put("name", name);
			return ServiceStandIn.reply(true, "修改成功");
		});

		onMode(service, "/getlistsensordoor", (request, homeId, mode) -> {
			List<String> sensorIds = ids(mode.optString("sensorIds"));
			List<String> doorIds = ids(mode.optString("doorIds"));
			JSONArray datas = new JSONArray();
			for (JSONObject door : store.where("doors", "homeId", homeId)) {
				datas.put(new JSONObject().put("id", door.getInt("id")).put("name", door.optString("doorName")).put("type", 2)
						.put("pitchon", doorIds.contains(door.optString("id"))));
			}
			for (JSONObject sensor : store.where("alarmSensors", "homeId", homeId)) {
				datas.put(new JSONObject().put("id", sensor.getInt("id")).put("name", sensor.optString("name")).put("type", 1)
						.put("pitchon", sensorIds.contains(sensor.optString("id"))));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		service.on("/findfortifyone", (connection, request) -> {
			JSONObject mode = callersMode(store, connection, request.optInt("fortifyId"));
			if (mode == null) return ServiceStandIn.reply(false, "自定义模式不存在");
			JSONObject obj = new JSONObject().put("id", mode.getInt("id")).put("name", mode.optString("name"))
					.put("doorNameStr", names(store, "doors", "doorName", mode.optString("doorIds")))
					.put("sensorNameStr", names(store, "alarmSensors", "name", mode.optString("sensorIds")))
					.put("time", times(store, mode.getInt("id")));
			return ServiceStandIn.reply(true, null).put("obj", obj);
		});

		// 客户端以 fortitfId 传模式 id
		service.on("/findfortifytimelist", (connection, request) -> {
			JSONObject mode = callersMode(store, connection, request.optInt("fortitfId"));
			if (mode == null) return ServiceStandIn.reply(false, "自定义模式不存在");
			return ServiceStandIn.reply(true, "时间段已更新").put("datas", times(store, mode.getInt("id")));
		});

		onMode(service, "/addfortifytime", (request, homeId, mode) -> {
			JSONArray time = request.optJSONArray("time");
			String refused = refuseTimes(time);
			if (refused != null) return ServiceStandIn.reply(false, refused);
			for (int i = 0; i < time.length(); i++) {
				JSONObject period = time.getJSONObject(i);
				store.add("alarmModeTimes", copyPeriod(period, new JSONObject().put("fortifyId", mode.getInt("id"))));
				history(store, homeId, "自定义模式“" + mode.optString("name") + "”添加时间段：" + describe(period));
			}
			return ServiceStandIn.reply(true, "添加时间段成功");
		});

		onMode(service, "/updatefortifytime", (request, homeId, mode) -> {
			JSONArray time = request.optJSONArray("time");
			String refused = refuseTimes(time);
			if (refused != null) return ServiceStandIn.reply(false, refused);
			for (int i = 0; i < time.length(); i++) {
				JSONObject period = time.getJSONObject(i);
				JSONObject kept = period(store, mode.getInt("id"), period.optInt("timeId"));
				if (kept == null) return ServiceStandIn.reply(false, "时间段不存在");
				copyPeriod(period, kept);
				history(store, homeId, "自定义模式“" + mode.optString("name") + "”修改时间段：" + describe(period));
			}
			return ServiceStandIn.reply(true, "修改时间段成功");
		});

		onMode(service, "/deletefortifytime", (request, homeId, mode) -> {
			JSONObject period = period(store, mode.getInt("id"), request.optInt("fortifyTimeId"));
			if (period == null) return ServiceStandIn.reply(false, "时间段不存在");
			store.remove("alarmModeTimes", "id", period.getInt("id"));
			history(store, homeId, "自定义模式“" + mode.optString("name") + "”删除时间段：" + describe(period));
			return ServiceStandIn.reply(true, "删除时间段成功");
		});

		// 保存模式：名称、关联的传感器和门、全部时间段（未列出的时间段删除）
		onMode(service, "/updatefortify", (request, homeId, mode) -> {
			String name = request.optString("name").trim();
			String refused = refuseName(store, homeId, mode.getInt("id"), name);
			if (refused == null) refused = refuseIds(store, "alarmSensors", homeId, request.optString("sensorIdStr"));
			if (refused == null) refused = refuseIds(store, "doors", homeId, request.optString("doorIdStr"));
			JSONArray time = request.optJSONArray("time");
			if (time == null) time = new JSONArray();
			if (refused == null && time.length() > 0) refused = refuseTimes(time);
			if (refused != null) return ServiceStandIn.reply(false, refused);
			mode.put("name", name).put("sensorIds", request.optString("sensorIdStr")).put("doorIds", request.optString("doorIdStr"));
			List<Integer> keep = new ArrayList<Integer>();
			for (int i = 0; i < time.length(); i++) {
				JSONObject period = time.getJSONObject(i);
				JSONObject kept = period(store, mode.getInt("id"), period.optInt("id"));
				if (kept == null) kept = store.add("alarmModeTimes", new JSONObject().put("fortifyId", mode.getInt("id")));
				copyPeriod(period, kept);
				keep.add(kept.getInt("id"));
			}
			for (JSONObject period : store.where("alarmModeTimes", "fortifyId", mode.getInt("id"))) {
				if (!keep.contains(period.getInt("id"))) store.remove("alarmModeTimes", "id", period.getInt("id"));
			}
			history(store, homeId, "保存自定义模式：" + name);
			return ServiceStandIn.reply(true, "保存成功");
		});

		onMode(service, "/deletefortify", (request, homeId, mode) -> {
			store.remove("alarmModes", "id", mode.getInt("id"));
			store.remove("alarmModeTimes", "fortifyId", mode.getInt("id"));
			JSONObject state = state(store, homeId);
			if (state.optInt("fortifyId") == mode.getInt("id")) state.put("fortifyId", 0);
			history(store, homeId, "删除自定义模式：" + mode.optString("name"));
			return ServiceStandIn.reply(true, "删除成功");
		});
	}

	/** An action on one custom mode {homeId, fortifyId} of a home the caller belongs to. */
	private interface ModeAction {
		JSONObject handle(JSONObject request, int homeId, JSONObject mode) throws Exception;
	}

	/** Registers a mode action, refused when the caller is not of the home or the mode is not the home's. */
	private static void onMode(final ServiceStandIn service, String action, final ModeAction handler) {
		service.on(action, (connection, request) -> {
			int homeId = request.optInt("homeId");
			if (HouseActions.userHome(service.store, connection, homeId) == null) return ServiceStandIn.reply(false, "无权操作该家庭");
			JSONObject mode = mode(service.store, homeId, request.optInt("fortifyId"));
			if (mode == null) return ServiceStandIn.reply(false, "自定义模式不存在");
			return handler.handle(request, homeId, mode);
		});
	}

	/** The home's alarm state, made disarmed on first use. */
	private static JSONObject state(Store store, int homeId) throws Exception {
		JSONObject state = store.find("alarmStates", "homeId", homeId);
		if (state == null) {
			state = new JSONObject().put("homeId", homeId).put("type", 0).put("fortifyId", 0);
			store.list("alarmStates").put(state);
		}
		return state;
	}

	private static JSONObject mode(Store store, int homeId, int fortifyId) {
		JSONObject mode = store.find("alarmModes", "id", fortifyId);
		return mode != null && mode.optInt("homeId") == homeId ? mode : null;
	}

	/** The mode with this id if it is of a home the caller belongs to, else null. */
	private static JSONObject callersMode(Store store, ServiceStandIn.Connection connection, int fortifyId) throws Exception {
		JSONObject mode = store.find("alarmModes", "id", fortifyId);
		return mode != null && HouseActions.userHome(store, connection, mode.getInt("homeId")) != null ? mode : null;
	}

	private static JSONObject period(Store store, int fortifyId, int timeId) {
		JSONObject period = store.find("alarmModeTimes", "id", timeId);
		return period != null && period.optInt("fortifyId") == fortifyId ? period : null;
	}

	/** The mode's periods as the app reads them. */
	private static JSONArray times(Store store, int fortifyId) throws Exception {
		JSONArray times = new JSONArray();
		for (JSONObject period : store.where("alarmModeTimes", "fortifyId", fortifyId)) {
			times.put(copyPeriod(period, new JSONObject().put("id", period.getInt("id"))));
		}
		return times;
	}

	private static JSONObject copyPeriod(JSONObject from, JSONObject to) throws Exception {
		return to.put("startTime", from.optString("startTime")).put("endTime", from.optString("endTime")).put("week", from.optString("week"));
	}

	private static String describe(JSONObject period) {
		String week = period.optString("week");
		return period.optString("startTime") + "-" + period.optString("endTime") + "（" + ("0".equals(week) ? "每天" : "星期" + week) + "）";
	}

	private static String refuseName(Store store, int homeId, int fortifyId, String name) {
		if (name.isEmpty()) return "请输入模式名称";
		for (JSONObject other : store.where("alarmModes", "homeId", homeId)) {
			if (other.optInt("id") != fortifyId && name.equals(other.optString("name"))) return "该模式名称已存在";
		}
		return null;
	}

	/** Why the periods can't be kept: no period, a bad time, an end not after the start, no weekday. */
	private static String refuseTimes(JSONArray time) {
		if (time == null || time.length() == 0) return "请设置时间段";
		for (int i = 0; i < time.length(); i++) {
			JSONObject period = time.optJSONObject(i);
			if (period == null) return "时间段不正确";
			int start = DoorActions.minutes(period.optString("startTime"), "\\d{2}:\\d{2}");
			int end = DoorActions.minutes(period.optString("endTime"), "\\d{2}:\\d{2}");
			if (start < 0 || end < 0) return "时间格式不正确";
			if (end <= start) return "结束时间必须晚于开始时间";
			if (!period.optString("week").matches("0|[1-7](,[1-7])*")) return "请选择日期";
		}
		return null;
	}

	private static List<String> ids(String idStr) {
		return idStr.isEmpty() ? new ArrayList<String>() : Arrays.asList(idStr.split(","));
	}

	private static String refuseIds(Store store, String list, int homeId, String idStr) {
		for (String id : ids(idStr)) {
			JSONObject device = store.find(list, "id", id.trim());
			if (device == null || device.optInt("homeId") != homeId) return "设备不存在";
		}
		return null;
	}

	/** The names of the listed records, joined by commas. */
	private static String names(Store store, String list, String key, String idStr) {
		StringBuilder names = new StringBuilder();
		for (String id : ids(idStr)) {
			JSONObject device = store.find(list, "id", id);
			if (device != null) names.append(names.length() > 0 ? "," : "").append(device.optString(key));
		}
		return names.toString();
	}

	/** A change written to the home's fortify history. */
	private static void history(Store store, int homeId, String content) throws Exception {
		HistoryActions.record(store, homeId, null, "fortify", content, System.currentTimeMillis(), "");
	}
}
