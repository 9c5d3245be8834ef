/*
 * The service stand-in's actions for the smart-home gateway and its devices ([smarthome]): a plain
 * stand-in for the home's gateway, not the real server. A home's smart-home unit is homes[].smartHome
 * (homes.json); its controllers, the device catalogue (types, brands, models), the devices with the
 * state each was last set to, and the hardware the gateway reports on a sync are the lists
 * "shomeControllers", "shomeDeviceTypes", "shomeBrands", "shomeModels", "shomeDevices" and
 * "shomeGateway" (stubs/data/smarthome.json). Status requests answer from the kept state. A
 * gateway, controller, fresh-air unit or air conditioner whose record holds "online": false is
 * unplugged: it takes no command.
 */
package stub.service;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SmartHomeActions {

	private static final String[] LIGHT_KEYS = {"lopen", "mopen", "ropen"};

	static void register(final ServiceStandIn service) {
		final Store store = service.store;

		// The app sends the home's id as "id".
		service.on("/smartHome/get", (connection, request) -> {
			JSONObject home = store.find("homes", "id", request.optInt("id"));
			if (home == null || home.optJSONObject("smartHome") == null) return ServiceStandIn.reply(false, "该房屋未绑定智能家居");
			return ServiceStandIn.reply(true, null).put("obj", home.getJSONObject("smartHome"));
		});

		// The types that have devices in the unit, each with its devices.
		service.on("/deviceType/list", (connection, request) -> {
			List<JSONObject> devices = store.where("shomeDevices", "smartHomeId", request.optInt("id"));
			JSONArray datas = new JSONArray();
			JSONArray types = store.list("shomeDeviceTypes");
			for (int i = 0; i < types.length(); i++) {
				JSONObject type = types.getJSONObject(i);
				JSONArray children = new JSONArray();
				for (JSONObject device : devices) {
					if (device.optInt("deviceTypeId") != type.getInt("id")) continue;
					children.put(new JSONObject().put("id", device.getInt("id")).put("name", device.optString("name"))
							.put("type", device.optInt("type")).put("modelId", device.optInt("modelId"))
							.put("controllerId", device.optInt("controllerId")));
				}
				if (children.length() == 0) continue;
				datas.put(new JSONObject().put("typeName", type.optString("name")).put("typeId", type.getInt("id"))
						.put("isView", type.optBoolean("isView")).put("devices", children));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		// Takes into the list the hardware the gateway reports that the list does not hold yet.
		service.on("/smartHome/syn", (connection, request) -> {
			int smartHomeId = request.optInt("id");
			for (int i = 0; i < store.list("homes").length(); i++) {
				JSONObject smartHome = store.list("homes").getJSONObject(i).optJSONObject("smartHome");
				if (smartHome != null && smartHome.optInt("id") == smartHomeId && !smartHome.optBoolean("online", true)) return ServiceStandIn.reply(false, "主机不在线");
			}
			int added = 0;
			for (JSONObject hardware : store.where("shomeGateway", "smartHomeId", smartHomeId)) {
				boolean known = false;
				for (JSONObject device : store.where("shomeDevices", "code", hardware.optString("code"))) {
					known |= device.optInt("smartHomeId") == smartHomeId;
				}
				if (known) continue;
				store.add("shomeDevices", new JSONObject(hardware.toString()));
				added++;
			}
			return ServiceStandIn.reply(true, "同步完成，新增" + added + "个设备");
		});

		service.on("/device/updatedevicename", (connection, request) -> {
			JSONObject device = store.find("shomeDevices", "id", request.optInt("id"));
			String name = request.optString("name");
			if (device == null) return ServiceStandIn.reply(false, "设备不存在");
			if (name.isEmpty()) return ServiceStandIn.reply(false, "名称不能为空");
			device.put("name", name);
			return ServiceStandIn.reply(true, "修改成功");
		});

		service.on("/device/remove", (connection, request) -> {
			if (!store.remove("shomeDevices", "id", request.optInt("id"))) return ServiceStandIn.reply(false, "设备不存在");
			return ServiceStandIn.reply(true, "删除成功");
		});

		service.on("/controller/list", (connection, request) -> {
			JSONArray datas = new JSONArray();
			for (JSONObject controller : store.where("shomeControllers", "smartHomeId", request.optInt("id"))) {
				datas.put(entity(controller).put("code", controller.optString("code")));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		service.on("/deviceType/all", (connection, request) -> {
			JSONArray datas = new JSONArray();
			JSONArray types = store.list("shomeDeviceTypes");
			for (int i = 0; i < types.length(); i++) {
				datas.put(entity(types.getJSONObject(i)));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		service.on("/brand/list", (connection, request) -> {
			JSONArray datas = new JSONArray();
			for (JSONObject brand : store.where("shomeBrands", "deviceTypeId", request.optInt("id"))) {
				datas.put(entity(brand));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		service.on("/model/list", (connection, request) -> {
			JSONArray datas = new JSONArray();
			for (JSONObject model : store.where("shomeModels", "brandId", request.optInt("id"))) {
				datas.put(entity(model));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		// The device joins the unit of its controller; its type (a light's switch count, an air
		// conditioner's kind) is its model's.
		service.on("/device/add", (connection, request) -> {
			String name = request.optString("name");
			JSONObject controller = store.find("shomeControllers", "id", request.optInt("controllerId"));
			JSONObject brand = store.find("shomeBrands", "id", request.optInt("brandId"));
			JSONObject model = store.find("shomeModels", "id", request.optInt("modelId"));
			if (name.isEmpty()) return ServiceStandIn.reply(false, "名称不能为空");
			if (controller == null) return ServiceStandIn.reply(false, "控制器不存在");
			if (brand == null || brand.optInt("deviceTypeId") != request.optInt("deviceTypeId")
					|| model == null || model.optInt("brandId") != brand.getInt("id")) {
				return ServiceStandIn.reply(false, "设备类型、品牌与型号不匹配");
			}
			store.add("shomeDevices", new JSONObject().put("smartHomeId", controller.optInt("smartHomeId")).put("name", name)
					.put("deviceTypeId", request.optInt("deviceTypeId")).put("brandId", brand.getInt("id"))
					.put("modelId", model.getInt("id")).put("type", model.optInt("type")).put("controllerId", controller.getInt("id")));
			return ServiceStandIn.reply(true, "添加成功");
		});

		service.on("/controller/controllerstauts", (connection, request) -> {
			JSONObject controller = store.find("shomeControllers", "id", request.optInt("controllerId"));
			if (controller == null) return ServiceStandIn.reply(false, "控制器不存在");
			return ServiceStandIn.reply(true, null).put("status", controller.optInt("status"));
		});

		service.on("/controller/switch", (connection, request) -> {
			JSONObject controller = store.find("shomeControllers", "id", request.optInt("controllerId"));
			if (controller == null) return ServiceStandIn.reply(false, "控制器不存在");
			if (!controller.optBoolean("online", true)) return ServiceStandIn.reply(false, "控制器不在线");
			controller.put("status", request.optInt("switch") == 1 ? 1 : 0);
			return ServiceStandIn.reply(true, controller.getInt("status") == 1 ? "控制器已开启" : "控制器已关闭");
		});

		// A test makes the controller blink; only a switched-on controller can.
		service.on("/controller/testcontroller", (connection, request) -> {
			JSONObject controller = store.find("shomeControllers", "id", request.optInt("id"));
			if (controller == null) return ServiceStandIn.reply(false, "控制器不存在");
			if (controller.optInt("status") != 1) return ServiceStandIn.reply(false, "控制器未开启");
			controller.put("tests", controller.optInt("tests") + 1);
			return ServiceStandIn.reply(true, "测试指令已发送");
		});

		service.on("/controller/edit", (connection, request) -> {
			JSONObject controller = store.find("shomeControllers", "id", request.optInt("id"));
			String name = request.optString("name");
			if (controller == null) return ServiceStandIn.reply(false, "控制器不存在");
			if (name.isEmpty()) return ServiceStandIn.reply(false, "名称不能为空");
			controller.put("name", name);
			return ServiceStandIn.reply(true, "修改成功");
		});

		// A light has as many switches as its type says: 1 left, 2 left and right, 3 all three.
		service.on("/light/stauts", (connection, request) -> {
			JSONObject light = device(store, request.optInt("id"), 3);
			if (light == null) return ServiceStandIn.reply(false, "设备不存在");
			JSONObject reply = ServiceStandIn.reply(true, null);
			for (String key : lightKeys(light)) {
				reply.put(key, light.optInt(key));
			}
			return reply;
		});

		service.on("/light/open", (connection, request) -> {
			JSONObject light = device(store, request.optInt("id"), 3);
			if (light == null) return ServiceStandIn.reply(false, "设备不存在");
			for (String key : lightKeys(light)) {
				light.put(key, request.optInt(key) == 1 ? 1 : 0);
			}
			return ServiceStandIn.reply(true, "操作成功");
		});

		// The app names the air conditioner by its model and controller. A kind 2 model is told
		// temperature 0 for one degree up and 1 for one down; kind 1 gets the degrees.
		service.on("/aircondition/set", (connection, request) -> {
			JSONObject ac = null;
			for (JSONObject device : store.where("shomeDevices", "modelId", request.optInt("modelId"))) {
				if (device.optInt("deviceTypeId") == 6 && device.optInt("controllerId") == request.optInt("controllerId")) ac = device;
			}
			if (ac == null) return ServiceStandIn.reply(false, "设备不存在");
			if (!ac.optBoolean("online", true)) return ServiceStandIn.reply(false, "设备不在线");
			if (request.has("iSwitch")) {
				ac.put("iSwitch", request.optBoolean("iSwitch"));
				return ServiceStandIn.reply(true, ac.getBoolean("iSwitch") ? "空调已开启" : "空调已关闭");
			}
			if (!ac.optBoolean("iSwitch")) return ServiceStandIn.reply(false, "空调未开启");
			if (request.has("temperature")) {
				int temperature = request.getInt("temperature");
				if (ac.optInt("type") == 2) temperature = ac.optInt("temperature", 24) + (temperature == 0 ? 1 : -1);
				if (temperature < 17 || temperature > 30) return ServiceStandIn.reply(false, "温度应在17到30度之间");
				ac.put("temperature", temperature);
			}
			for (String key : new String[] {"pattern", "windPeed", "winDirect"}) {
				if (request.has(key)) ac.put(key, request.getInt(key));
			}
			return ServiceStandIn.reply(true, "设置成功");
		});

		// open: 1 opens, 0 closes, 2 stops the curtain.
		service.on("/curtain/open", (connection, request) -> {
			JSONObject curtain = device(store, request.optInt("curtainId"), 7);
			int open = request.optInt("open", -1);
			if (curtain == null) return ServiceStandIn.reply(false, "设备不存在");
			if (open < 0 || open > 2) return ServiceStandIn.reply(false, "无效的指令");
			curtain.put("open", open);
			return ServiceStandIn.reply(true, "操作成功");
		});

		service.on("/receptacle/stauts", (connection, request) -> {
			JSONObject socket = device(store, request.optInt("receptacleId"), 8);
			if (socket == null) return ServiceStandIn.reply(false, "设备不存在");
			return ServiceStandIn.reply(true, null).put("open", socket.optInt("open"));
		});

		service.on("/receptacle/open", (connection, request) -> {
			JSONObject socket = device(store, request.optInt("receptacleId"), 8);
			if (socket == null) return ServiceStandIn.reply(false, "设备不存在");
			socket.put("open", request.optInt("open") == 1 ? 1 : 0);
			return ServiceStandIn.reply(true, "操作成功");
		});

		// isOpen is kept as the app sends it (0 on, 1 off); -1 leaves the switch as it is. Without a
		// newWindId (0) it is the fresh-air unit of the caller's home.
		service.on("/newwind/status", (connection, request) -> {
			JSONObject unit = request.optInt("newWindId") != 0 ? device(store, request.optInt("newWindId"), 5)
					: homeFreshAir(store, connection);
			if (unit == null) return ServiceStandIn.reply(false, "设备不存在");
			if (!unit.optBoolean("online", true)) return ServiceStandIn.reply(false, "设备不在线");
			int isOpen = request.optInt("isOpen", -1);
			if (isOpen >= 0) unit.put("isOpen", isOpen);
			unit.put("fLevel", request.optInt("fLevel", unit.optInt("fLevel")));
			unit.put("fMode", request.optInt("fMode", unit.optInt("fMode")));
			return ServiceStandIn.reply(true, "设置成功");
		});
	}

	/** id and name, as the app's selection lists read them. */
	private static JSONObject entity(JSONObject record) throws Exception {
		return new JSONObject().put("id", record.getInt("id")).put("name", record.optString("name"));
	}

	/** The device with this id if it is of this type, else null. */
	private static JSONObject device(Store store, int id, int deviceTypeId) {
		JSONObject device = store.find("shomeDevices", "id", id);
		return device != null && device.optInt("deviceTypeId") == deviceTypeId ? device : null;
	}

	private static String[] lightKeys(JSONObject light) {
		switch (light.optInt("type")) {
		case 1:
			return new String[] {"lopen"};
		case 2:
			return new String[] {"lopen", "ropen"};
		default:
			return LIGHT_KEYS;
		}
	}

	/** The fresh-air unit in the smart home of one of the caller's homes, or null. */
	private static JSONObject homeFreshAir(Store store, ServiceStandIn.Connection connection) throws Exception {
		for (JSONObject userHome : store.where("userHomes", "accountId", connection.account.getInt("id"))) {
			JSONObject home = store.find("homes", "id", userHome.optInt("homeId"));
			JSONObject smartHome = home == null ? null : home.optJSONObject("smartHome");
			if (smartHome == null) continue;
			for (JSONObject device : store.where("shomeDevices", "smartHomeId", smartHome.optInt("id"))) {
				if (device.optInt("deviceTypeId") == 5) return device;
			}
		}
		return null;
	}
}
