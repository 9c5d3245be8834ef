/*
 * The service stand-in's actions for houses and binding hardware ([houses]): creating, editing and
 * deleting homes, and binding doors, smart-home units and property services to them. Homes, the
 * account's place in them and doors are the lists "homes", "userHomes" and "doors"; the hardware
 * it knows (each with an id code and an activation code, and the home it is bound to, 0 for none)
 * is "houseHardware" (stubs/data/house.json). Part of the stand-in, not the real server.
 */
package stub.service;

import org.json.JSONArray;
import org.json.JSONObject;

class HouseActions {

	static void register(final ServiceStandIn service) {
		final Store store = service.store;

		service.on("/home/save", (connection, request) -> {
			String homeName = request.optString("homeName");
			String address = request.optString("address");
			if (homeName.isEmpty() || address.isEmpty()) return ServiceStandIn.reply(false, "房屋名称和地址不能为空");
			if (request.has("homeId")) {
				JSONObject home = adminHome(store, connection, request.optInt("homeId"));
				if (home == null) return ServiceStandIn.reply(false, "没有修改该房屋的权限");
				home.put("homeName", homeName).put("address", address);
				return ServiceStandIn.reply(true, "修改成功").put("obj", new JSONObject().put("id", home.getInt("id")));
			}
			JSONObject home = store.add("homes", new JSONObject().put("homeName", homeName).put("address", address)
					.put("mcenter", JSONObject.NULL).put("smartHome", JSONObject.NULL));
			store.add("userHomes", new JSONObject().put("accountId", connection.account.getInt("id")).put("homeId", home.getInt("id"))
					.put("comment", "户主").put("alias", "").put("isActivate", true).put("isAdmin", true).put("enabled", true)
					.put("authority", "0,1,3,4,5,8,9,168").put("doorAuthority", ""));
			return ServiceStandIn.reply(true, "添加成功").put("obj", new JSONObject().put("id", home.getInt("id")));
		});

		service.on("/home/info", (connection, request) -> {
			int homeId = request.optInt("homeId");
			JSONObject home = store.find("homes", "id", homeId);
			if (home == null || userHome(store, connection, homeId) == null) return ServiceStandIn.reply(false, "房屋不存在");
			JSONArray doors = new JSONArray();
			for (JSONObject door : store.where("doors", "homeId", homeId)) {
				doors.put(new JSONObject().put("id", door.getInt("id")).put("doorName", door.optString("doorName"))
						.put("enabled", door.optBoolean("enabled")).put("catchkey", door.optString("catchkey")));
			}
			JSONObject info = new JSONObject().put("id", homeId).put("homeName", home.optString("homeName"))
					.put("address", home.optString("address")).put("doors", doors);
			if (home.optJSONObject("mcenter") != null) info.put("mcenter", home.getJSONObject("mcenter"));
			if (home.optJSONObject("smartHome") != null) info.put("smartHome", home.getJSONObject("smartHome"));
			return ServiceStandIn.reply(true, null).put("obj", info);
		});

		// The admin deletes the home and frees its hardware; anyone else only leaves it.
		service.on("/home/delete", (connection, request) -> {
			int homeId = request.optInt("homeId");
			JSONObject userHome = userHome(store, connection, homeId);
			if (userHome == null) return ServiceStandIn.reply(false, "房屋不存在");
			if (!userHome.optBoolean("isAdmin")) {
				store.remove("userHomes", "id", userHome.getInt("id"));
				return ServiceStandIn.reply(true, "删除成功");
			}
			store.remove("homes", "id", homeId);
			store.remove("userHomes", "homeId", homeId);
			store.remove("doors", "homeId", homeId);
			for (JSONObject hardware : store.where("houseHardware", "homeId", homeId)) {
				hardware.put("homeId", 0);
			}
			return ServiceStandIn.reply(true, "删除成功");
		});

		service.on("/door/binddoor", (connection, request) -> {
			int homeId = request.optInt("homeId");
			if (adminHome(store, connection, homeId) == null) return ServiceStandIn.reply(false, "没有修改该房屋的权限");
			Object hardware = claim(store, "door", request);
			if (hardware instanceof String) return ServiceStandIn.reply(false, (String) hardware);
			JSONObject door = store.add("doors", new JSONObject().put("homeId", homeId).put("doorName", request.optString("name"))
					.put("enabled", true).put("catchkey", "catch-" + request.optString("code")).put("isOpen", false).put("isDefend", false)
					.put("hardwareId", ((JSONObject) hardware).getInt("id")));
			((JSONObject) hardware).put("homeId", homeId);
			// the admin who bound it may use it
			JSONObject userHome = userHome(store, connection, homeId);
			String doorAuthority = userHome.optString("doorAuthority");
			userHome.put("doorAuthority", (doorAuthority.isEmpty() ? "" : doorAuthority + ",") + door.getInt("id"));
			return ServiceStandIn.reply(true, "绑定成功");
		});

		service.on("/door/update", (connection, request) -> {
			JSONObject door = store.find("doors", "id", request.optInt("doorId"));
			String name = request.optString("name");
			if (door == null || adminHome(store, connection, door.getInt("homeId")) == null) return ServiceStandIn.reply(false, "门禁不存在");
			if (name.isEmpty()) return ServiceStandIn.reply(false, "名称不能为空");
			door.put("doorName", name);
			return ServiceStandIn.reply(true, "修改成功");
		});

		service.on("/door/unbinddoor", (connection, request) -> {
			int doorId = request.optInt("doorId");
			JSONObject door = store.find("doors", "id", doorId);
			if (door == null || adminHome(store, connection, door.getInt("homeId")) == null) return ServiceStandIn.reply(false, "门禁不存在");
			store.remove("doors", "id", doorId);
			release(store, door.optInt("hardwareId"));
			return ServiceStandIn.reply(true, "解绑成功");
		});

		// The app sends the home's id as "id".
		service.on("/smartHome/binding", (connection, request) -> {
			int homeId = request.optInt("id");
			JSONObject home = adminHome(store, connection, homeId);
			if (home == null) return ServiceStandIn.reply(false, "没有修改该房屋的权限");
			if (home.optJSONObject("smartHome") != null) return ServiceStandIn.reply(false, "该房屋已绑定智能家居");
			Object hardware = claim(store, "smartHome", request);
			if (hardware instanceof String) return ServiceStandIn.reply(false, (String) hardware);
			((JSONObject) hardware).put("homeId", homeId);
			home.put("smartHome", new JSONObject().put("id", ((JSONObject) hardware).getInt("id")).put("name", request.optString("name")));
			return ServiceStandIn.reply(true, "绑定成功");
		});

		service.on("/smartHome/edit", (connection, request) -> {
			JSONObject home = smartHomeOwner(store, connection, request.optInt("id"));
			String name = request.optString("name");
			if (home == null) return ServiceStandIn.reply(false, "智能家居不存在");
			if (name.isEmpty()) return ServiceStandIn.reply(false, "名称不能为空");
			home.getJSONObject("smartHome").put("name", name);
			return ServiceStandIn.reply(true, "修改成功");
		});

		service.on("/smartHome/remove", (connection, request) -> {
			JSONObject home = smartHomeOwner(store, connection, request.optInt("id"));
			if (home == null) return ServiceStandIn.reply(false, "智能家居不存在");
			home.put("smartHome", JSONObject.NULL);
			release(store, request.optInt("id"));
			return ServiceStandIn.reply(true, "解绑成功");
		});

		service.on("/home/binding", (connection, request) -> {
			int homeId = request.optInt("homeId");
			JSONObject home = adminHome(store, connection, homeId);
			if (home == null) return ServiceStandIn.reply(false, "没有修改该房屋的权限");
			if (home.optJSONObject("mcenter") != null) return ServiceStandIn.reply(false, "该房屋已绑定物业服务");
			Object hardware = claim(store, "mcenter", request);
			if (hardware instanceof String) return ServiceStandIn.reply(false, (String) hardware);
			((JSONObject) hardware).put("homeId", homeId);
			home.put("mcenter", new JSONObject().put("id", ((JSONObject) hardware).getInt("id")).put("name", ((JSONObject) hardware).optString("name")));
			return ServiceStandIn.reply(true, "绑定成功");
		});

		service.on("/home/delBinding", (connection, request) -> {
			JSONObject home = adminHome(store, connection, request.optInt("homeId"));
			if (home == null || home.optJSONObject("mcenter") == null) return ServiceStandIn.reply(false, "该房屋未绑定物业服务");
			release(store, home.getJSONObject("mcenter").optInt("id"));
			home.put("mcenter", JSONObject.NULL);
			return ServiceStandIn.reply(true, "解绑成功");
		});
	}

	/** The caller's place in the home, or null. */
	static JSONObject userHome(Store store, ServiceStandIn.Connection connection, int homeId) throws Exception {
		return userHome(store, connection.account.getInt("id"), homeId);
	}

	/** The account's place in the home, or null. */
	static JSONObject userHome(Store store, int accountId, int homeId) {
		for (JSONObject userHome : store.where("userHomes", "homeId", homeId)) {
			if (userHome.optInt("accountId") == accountId) return userHome;
		}
		return null;
	}

	/** The home if the caller is its admin, else null. */
	private static JSONObject adminHome(Store store, ServiceStandIn.Connection connection, int homeId) throws Exception {
		JSONObject userHome = userHome(store, connection, homeId);
		return userHome != null && userHome.optBoolean("isAdmin") ? store.find("homes", "id", homeId) : null;
	}

	/** The caller's home whose smart-home unit has this id, or null. */
	private static JSONObject smartHomeOwner(Store store, ServiceStandIn.Connection connection, int smartHomeId) throws Exception {
		JSONArray homes = store.list("homes");
		for (int i = 0; i < homes.length(); i++) {
			JSONObject smartHome = homes.getJSONObject(i).optJSONObject("smartHome");
			if (smartHome != null && smartHome.optInt("id") == smartHomeId) return adminHome(store, connection, homes.getJSONObject(i).getInt("id"));
		}
		return null;
	}

	/** The unbound hardware of this kind that the codes name, or the message saying why not. */
	private static Object claim(Store store, String kind, JSONObject request) {
		for (JSONObject hardware : store.where("houseHardware", "code", request.optString("code"))) {
			if (!kind.equals(hardware.optString("kind"))) continue;
			if (!hardware.optString("activateCode").equals(request.optString("activateCode"))) return "激活码错误";
			if (hardware.optInt("homeId") != 0) return "该设备已被绑定";
			return hardware;
		}
		return "识别码不存在";
	}

	/** Marks the hardware with this id unbound again. */
	private static void release(Store store, int hardwareId) throws Exception {
		JSONObject hardware = store.find("houseHardware", "id", hardwareId);
		if (hardware != null) hardware.put("homeId", 0);
	}
}
