/*
 * The service stand-in's actions for video monitor cameras ([video]). Part of the stand-in, not the real server.
 * A home's IP cameras are the "cameras" records {id, homeId, name, domain, password}
 * (stubs/data/door.json); the list also names the home's doors the caller may use, whose video
 * comes from /pic/catchpic (DoorActions).
 */
package stub.service;

import org.json.JSONArray;
import org.json.JSONObject;

class CameraActions {

	static void register(final ServiceStandIn service) {
		final Store store = service.store;

		service.on("/camera/allcamera", (connection, request) -> {
			int homeId = request.optInt("homeId");
			if (HouseActions.userHome(store, connection, homeId) == null) return ServiceStandIn.reply(false, "房屋不存在");
			JSONArray doors = new JSONArray();
			for (JSONObject door : store.where("doors", "homeId", homeId)) {
				if (DoorActions.door(store, connection, door.getInt("id")) != null) doors.put(DoorActions.summary(door));
			}
			JSONArray cameras = new JSONArray();
			for (JSONObject camera : store.where("cameras", "homeId", homeId)) {
				cameras.put(new JSONObject().put("id", camera.getInt("id")).put("name", camera.optString("name"))
						.put("domain", camera.optString("domain")).put("password", camera.optString("password")));
			}
			return ServiceStandIn.reply(true, null).put("doors", doors).put("cameras", cameras);
		});

		// with "id" it changes that camera, else it adds one to "homeId"
		service.on("/camera/save", (connection, request) -> {
			String name = request.optString("name");
			String domain = request.optString("domain");
			if (name.isEmpty() || domain.isEmpty()) return ServiceStandIn.reply(false, "名称和访问地址不能为空");
			if (request.has("id")) {
				JSONObject camera = camera(store, connection, request.optInt("id"));
				if (camera == null) return ServiceStandIn.reply(false, "摄像头不存在");
				camera.put("name", name).put("domain", domain).put("password", request.optString("password"));
				return ServiceStandIn.reply(true, "修改成功");
			}
			int homeId = request.optInt("homeId");
			if (HouseActions.userHome(store, connection, homeId) == null) return ServiceStandIn.reply(false, "房屋不存在");
			store.add("cameras", new JSONObject().put("homeId", homeId).put("name", name).put("domain", domain)
					.put("password", request.optString("password")));
			return ServiceStandIn.reply(true, "添加成功");
		});

		service.on("/camera/delete", (connection, request) -> {
			JSONObject camera = camera(store, connection, request.optInt("id"));
			if (camera == null) return ServiceStandIn.reply(false, "摄像头不存在");
			store.remove("cameras", "id", camera.getInt("id"));
			return ServiceStandIn.reply(true, "删除成功");
		});
	}

	/** The camera with this id if it is in one of the caller's homes, else null. */
	private static JSONObject camera(Store store, ServiceStandIn.Connection connection, int id) throws Exception {
		JSONObject camera = store.find("cameras", "id", id);
		return camera != null && HouseActions.userHome(store, connection, camera.getInt("homeId")) != null ? camera : null;
	}
}
