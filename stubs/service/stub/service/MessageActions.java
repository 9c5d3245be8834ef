/*
 * The service stand-in's actions for push messages and message settings ([push]). Part of the stand-in, not the real server.
 * The kinds of push a user may switch off are "messageTypes" (stubs/data/message.json); a user's
 * choices are "messageSettings" {userHomeId, messageTypeId, enabled 1/0}, a kind without a record
 * being on. The invitation a user gets when added to a home is answered with /authority/authorActivate:
 * agreeing activates that user's place in the home ("userHomes"), refusing drops it.
 */
package stub.service;

import org.json.JSONArray;
import org.json.JSONObject;

class MessageActions {

	static void register(final ServiceStandIn service) {
		final Store store = service.store;

		service.on("/message/getSetting", (connection, request) -> {
			JSONObject userHome = own(store, connection, request.optInt("id"));
			if (userHome == null) return ServiceStandIn.reply(false, "该用户不存在");
			JSONArray datas = new JSONArray();
			JSONArray types = store.list("messageTypes");
			for (int i = 0; i < types.length(); i++) {
				JSONObject type = types.getJSONObject(i);
				JSONObject setting = setting(store, userHome.getInt("id"), type.getInt("id"));
				datas.put(new JSONObject().put("id", type.getInt("id")).put("name", type.optString("name"))
						.put("enabled", setting == null ? 1 : setting.optInt("enabled")));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		service.on("/message/setting", (connection, request) -> {
			JSONObject userHome = own(store, connection, request.optInt("userHomeId"));
			if (userHome == null) return ServiceStandIn.reply(false, "该用户不存在");
			int typeId = request.optInt("messageTypeId");
			if (store.find("messageTypes", "id", typeId) == null) return ServiceStandIn.reply(false, "消息类型不存在");
			JSONObject setting = setting(store, userHome.getInt("id"), typeId);
			if (setting == null) {
				setting = store.add("messageSettings", new JSONObject().put("userHomeId", userHome.getInt("id")).put("messageTypeId", typeId));
			}
			setting.put("enabled", request.optInt("enabled") == 1 ? 1 : 0);
			return ServiceStandIn.reply(true, setting.getInt("enabled") == 1 ? "已开启该消息" : "已关闭该消息");
		});

		service.on("/authority/authorActivate", (connection, request) -> {
			JSONObject userHome = own(store, connection, request.optInt("userHomeId"));
			if (userHome == null) return ServiceStandIn.reply(false, "该邀请已失效");
			if (request.optBoolean("isActivate")) {
				userHome.put("isActivate", true);
				return ServiceStandIn.reply(true, "已加入该家庭");
			}
			store.remove("userHomes", "id", userHome.getInt("id"));
			return ServiceStandIn.reply(true, "已拒绝该邀请");
		});
	}

	/** The logged-in account's place in a home with this id, or null. */
	private static JSONObject own(Store store, ServiceStandIn.Connection connection, int userHomeId) {
		JSONObject userHome = store.find("userHomes", "id", userHomeId);
		return userHome != null && userHome.optInt("accountId") == connection.account.optInt("id") ? userHome : null;
	}

	private static JSONObject setting(Store store, int userHomeId, int typeId) {
		for (JSONObject setting : store.where("messageSettings", "userHomeId", userHomeId)) {
			if (setting.optInt("messageTypeId") == typeId) return setting;
		}
		return null;
	}
}
