/*
 * The service stand-in's actions for doors, fortify times, keys and the door camera ([door]). Part of the stand-in, not the real server.
 * Doors are the "doors" records (stubs/data/homes.json) with their open and armed state; fortify times
 * are "doorFortifyTimes" and electronic keys "doorKeys" (stubs/data/door.json). A caller may use a door
 * of a home it belongs to when it is the home's admin or the door is in its doorAuthority. The door's
 * camera is stood in for by frames drawn here, one new JPEG each /pic/catchpic; /door/open records an
 * open (with the frame of that moment as its photo) in "history".
 */
package stub.service;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class DoorActions {

	private static final String IMAGE_URL = "http://service.example:" + ServiceStandIn.HTTP_PORT + "/sip-service/image/";

	/** Frames each camera (catch key) has sent so far. */
	private static final Map<String, Integer> frames = new HashMap<String, Integer>();

	static void register(final ServiceStandIn service) {
		final Store store = service.store;

		service.on("/door/doorlist", (connection, request) -> {
			JSONObject userHome = HouseActions.userHome(store, connection, request.optInt("homeId"));
			if (userHome == null) return ServiceStandIn.reply(false, "房屋不存在");
			JSONArray datas = new JSONArray();
			for (JSONObject door : store.where("doors", "homeId", request.optInt("homeId"))) {
				if (mayUse(userHome, door)) datas.put(summary(door));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		// the app reads the state as numbers: 1 open / armed, 0 not
		service.on("/door/doorstauts", (connection, request) -> {
			JSONObject door = door(store, connection, request.optInt("doorId"));
			if (door == null) return ServiceStandIn.reply(false, "门禁不存在");
			return ServiceStandIn.reply(true, null).put("isOpen", door.optBoolean("isOpen") ? 1 : 0)
					.put("isDefend", door.optBoolean("isDefend") ? 1 : 0);
		});

		// type 1 arms the door, 0 disarms it; an open door cannot be armed
		service.on("/door/setdoorfortifytime", (connection, request) -> {
			JSONObject door = door(store, connection, request.optInt("doorId"));
			if (door == null) return ServiceStandIn.reply(false, "门禁不存在");
			boolean defend = request.optInt("type") == 1;
			if (defend && door.optBoolean("isOpen")) return ServiceStandIn.reply(false, "门未关闭，不能设防");
			door.put("isDefend", defend);
			return ServiceStandIn.reply(true, defend ? "设防成功" : "撤防成功");
		});

		service.on("/door/getdoorfortifytime", (connection, request) -> {
			JSONObject door = door(store, connection, request.optInt("doorId"));
			if (door == null) return ServiceStandIn.reply(false, "门禁不存在");
			JSONArray datas = new JSONArray();
			for (JSONObject time : store.where("doorFortifyTimes", "doorId", door.getInt("id"))) {
				datas.put(new JSONObject().put("id", time.getInt("id")).put("week", time.optString("week"))
						.put("startTime", time.optString("startTime")).put("endTime", time.optString("endTime")));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		service.on("/door/adddoorfortifytime", (connection, request) -> {
			JSONObject door = door(store, connection, request.optInt("doorId"));
			if (door == null) return ServiceStandIn.reply(false, "门禁不存在");
			JSONArray times = request.optJSONArray("times");
			if (times == null || times.length() == 0) return ServiceStandIn.reply(false, "没有要添加的设防时间");
			for (int i = 0; i < times.length(); i++) {
				String wrong = wrongTime(times.getJSONObject(i));
				if (wrong != null) return ServiceStandIn.reply(false, wrong);
			}
			for (int i = 0; i < times.length(); i++) {
				JSONObject time = times.getJSONObject(i);
				store.add("doorFortifyTimes", new JSONObject().put("doorId", door.getInt("id")).put("week", time.getString("week"))
						.put("startTime", time.getString("startTime")).put("endTime", time.getString("endTime")));
			}
			return ServiceStandIn.reply(true, "保存成功");
		});

		// each time names its record as "timeId"
		service.on("/door/updatedoorfortifytime", (connection, request) -> {
			JSONObject door = door(store, connection, request.optInt("doorId"));
			if (door == null) return ServiceStandIn.reply(false, "门禁不存在");
			JSONArray times = request.optJSONArray("times");
			if (times == null || times.length() == 0) return ServiceStandIn.reply(false, "没有要修改的设防时间");
			JSONObject[] records = new JSONObject[times.length()];
			for (int i = 0; i < times.length(); i++) {
				JSONObject time = times.getJSONObject(i);
				records[i] = fortifyTime(store, door, time.optInt("timeId"));
				if (records[i] == null) return ServiceStandIn.reply(false, "设防时间不存在");
				String wrong = wrongTime(time);
				if (wrong != null) return ServiceStandIn.reply(false, wrong);
			}
			for (int i = 0; i < times.length(); i++) {
				JSONObject time = times.getJSONObject(i);
				records[i].put("week", time.getString("week")).put("startTime", time.getString("startTime"))
						.put("endTime", time.getString("endTime"));
			}
			return ServiceStandIn.reply(true, "保存成功");
		});

		service.on("/door/deletedoorfortifytime", (connection, request) -> {
			JSONObject door = door(store, connection, request.optInt("doorId"));
			if (door == null) return ServiceStandIn.reply(false, "门禁不存在");
			if (fortifyTime(store, door, request.optInt("id")) == null) return ServiceStandIn.reply(false, "设防时间不存在");
			store.remove("doorFortifyTimes", "id", request.optInt("id"));
			return ServiceStandIn.reply(true, "删除成功");
		});

		service.on("/electronkey/listelectronkey", (connection, request) -> {
			JSONObject door = door(store, connection, request.optInt("doorId"));
			if (door == null) return ServiceStandIn.reply(false, "门禁不存在");
			JSONArray datas = new JSONArray();
			for (JSONObject key : store.where("doorKeys", "doorId", door.getInt("id"))) {
				datas.put(keySummary(key));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		service.on("/electronkey/addelectronkey", (connection, request) -> {
			JSONObject door = door(store, connection, request.optInt("doorId"));
			if (door == null) return ServiceStandIn.reply(false, "门禁不存在");
			String code = request.optString("code");
			String name = request.optString("name");
			if (code.isEmpty() || name.isEmpty()) return ServiceStandIn.reply(false, "钥匙名称和编码不能为空");
			for (JSONObject key : store.where("doorKeys", "doorId", door.getInt("id"))) {
				if (code.equals(key.optString("code"))) return ServiceStandIn.reply(false, "该钥匙编码已存在");
			}
			JSONObject key = store.add("doorKeys", new JSONObject().put("doorId", door.getInt("id")).put("name", name)
					.put("code", code).put("enabled", request.optBoolean("enabled")));
			return ServiceStandIn.reply(true, "添加成功").put("obj", keySummary(key));
		});

		service.on("/electronkey/updateElectronKey", (connection, request) -> {
			JSONObject key = key(store, connection, request.optInt("eid"));
			if (key == null) return ServiceStandIn.reply(false, "电子钥匙不存在");
			if (request.optString("alias").isEmpty()) return ServiceStandIn.reply(false, "钥匙名称不能为空");
			key.put("name", request.optString("alias"));
			return ServiceStandIn.reply(true, "修改成功");
		});

		service.on("/electronkey/updateElectronKeyStatus", (connection, request) -> {
			JSONObject key = key(store, connection, request.optInt("eid"));
			if (key == null) return ServiceStandIn.reply(false, "电子钥匙不存在");
			key.put("enabled", request.optBoolean("status"));
			return ServiceStandIn.reply(true, key.getBoolean("enabled") ? "已启用" : "已停用");
		});

		service.on("/electronkey/deleteelectronkey", (connection, request) -> {
			JSONObject key = key(store, connection, request.optInt("eid"));
			if (key == null) return ServiceStandIn.reply(false, "电子钥匙不存在");
			store.remove("doorKeys", "id", key.getInt("id"));
			return ServiceStandIn.reply(true, "删除成功");
		});

		// answered plain (ServiceStandIn skips RSA for this action): the camera's next frame
		service.on("/pic/catchpic", (connection, request) -> {
			JSONObject door = store.find("doors", "catchkey", request.optString("catchKey"));
			if (door == null || !door.optBoolean("enabled")) return ServiceStandIn.reply(false, "门口机不在线");
			// a camera whose door has "frameBroken" set sends bytes that are no picture, as a faulty camera may
			byte[] pic = door.optBoolean("frameBroken") ? new byte[] {1, 2, 3} : frame(door);
			return ServiceStandIn.reply(true, null).put("pic", Base64.getEncoder().encodeToString(pic));
		});

		service.on("/door/open", (connection, request) -> {
			JSONObject door = door(store, connection, request.optInt("doorId"));
			if (door == null) return ServiceStandIn.reply(false, "门禁不存在");
			if (!door.optBoolean("enabled")) return ServiceStandIn.reply(false, "门禁已停用");
			long now = System.currentTimeMillis();
			String photo = "door-" + door.getInt("id") + "-" + now + ".jpg";
			store.images.put(photo, frame(door));
			HistoryActions.record(store, door.getInt("homeId"), door.getInt("id"), "open",
					connection.account.optString("nickname") + " 远程打开了" + door.optString("doorName"), now, IMAGE_URL + photo);
			return ServiceStandIn.reply(true, "开门成功");
		});
	}

	/** The door with this id if the caller may use it, else null. */
	static JSONObject door(Store store, ServiceStandIn.Connection connection, int doorId) throws Exception {
		JSONObject door = store.find("doors", "id", doorId);
		if (door == null) return null;
		JSONObject userHome = HouseActions.userHome(store, connection, door.getInt("homeId"));
		return userHome != null && mayUse(userHome, door) ? door : null;
	}

	private static boolean mayUse(JSONObject userHome, JSONObject door) throws Exception {
		return userHome.optBoolean("isAdmin")
				|| Arrays.asList(userHome.optString("doorAuthority").split(",")).contains(String.valueOf(door.getInt("id")));
	}

	/** A door as the app reads it (Door). */
	static JSONObject summary(JSONObject door) throws Exception {
		return new JSONObject().put("id", door.getInt("id")).put("doorName", door.optString("doorName"))
				.put("enabled", door.optBoolean("enabled")).put("catchkey", door.optString("catchkey"));
	}

	private static JSONObject keySummary(JSONObject key) throws Exception {
		return new JSONObject().put("id", key.getInt("id")).put("name", key.optString("name")).put("enabled", key.optBoolean("enabled"));
	}

	private static JSONObject key(Store store, ServiceStandIn.Connection connection, int eid) throws Exception {
		JSONObject key = store.find("doorKeys", "id", eid);
		return key != null && door(store, connection, key.getInt("doorId")) != null ? key : null;
	}

	private static JSONObject fortifyTime(Store store, JSONObject door, int id) throws Exception {
		JSONObject time = store.find("doorFortifyTimes", "id", id);
		return time != null && time.optInt("doorId") == door.getInt("id") ? time : null;
	}

	/** Why a fortify time {week, startTime, endTime} cannot be kept, or null. */
	private static String wrongTime(JSONObject time) {
		String week = time.optString("week");
		if (!week.matches("[1-7](,[1-7])*")) return "请选择星期";
		int start = minutes(time.optString("startTime"), "\\d{2}:\\d{2}");
		int end = minutes(time.optString("endTime"), "\\d{2}:\\d{2}");
		if (start < 0 || end < 0) return "请选择时间段";
		if (start > end) return "开始时间不能晚于结束时间";
		return null;
	}

	/** Minutes into the day of a time matching form ("HH:mm" for door and alarm mode times), or -1. */
	static int minutes(String time, String form) {
		if (!time.matches(form)) return -1;
		int hour = Integer.parseInt(time.substring(0, time.indexOf(':'))), minute = Integer.parseInt(time.substring(time.indexOf(':') + 1));
		return hour < 24 && minute < 60 ? hour * 60 + minute : -1;
	}

	/** The door camera's next frame: a JPEG whose picture moves on with every frame. */
	private static synchronized byte[] frame(JSONObject door) throws Exception {
		String camera = door.optString("catchkey");
		Integer count = frames.get(camera);
		int n = count == null ? 0 : count + 1;
		frames.put(camera, n);
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 60 + door.getInt("id") * 40 % 160, 90));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.fillRect(n * 8 % 160, 40, 20, 40);
		g.setColor(Color.YELLOW);
		g.fillRect(0, 112, (n % 20 + 1) * 8, 8);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
