/*
 * The service stand-in's actions for the home screen, settings and security (issue [home]): the
 * homes a user may enter, nickname, feedback (kept as "feedbacks") and password changes of the
 * logged-in account. Part of the stand-in, not the real server.
 */
package stub.service;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class HomeActions {

	static void register(final ServiceStandIn service) {
		final Store store = service.store;

		service.on("/home/getPermissions", (connection, request) -> {
			JSONArray datas = new JSONArray();
			for (JSONObject userHome : store.where("userHomes", "accountId", connection.account.getInt("id"))) {
				// only places the admin left enabled and their user accepted (a home's own admin always is)
				if (userHome.optBoolean("enabled") && (userHome.optBoolean("isActivate") || userHome.optBoolean("isAdmin"))) datas.put(permission(store, userHome));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		service.on("/system/updatenickname", (connection, request) -> {
			JSONObject account = own(connection, request);
			if (account == null) return ServiceStandIn.reply(false, "只能修改自己的账号");
			account.put("nickname", request.optString("nickname"));
			return ServiceStandIn.reply(true, "修改成功");
		});

		service.on("/system/feedback", (connection, request) -> {
			JSONObject account = own(connection, request);
			if (account == null) return ServiceStandIn.reply(false, "只能以自己的账号反馈");
			store.add("feedbacks", new JSONObject().put("username", account.optString("username")).put("content", request.optString("content")));
			return ServiceStandIn.reply(true, "感谢您的反馈");
		});

		service.on("/system/updateloadpwd", (connection, request) -> {
			JSONObject account = own(connection, request);
			if (account == null) return ServiceStandIn.reply(false, "只能修改自己的账号");
			if (!account.optString("password").equals(request.optString("oldpassword"))) {
				return ServiceStandIn.reply(false, "原密码错误");
			}
			account.put("password", request.optString("newpassword"));
			return ServiceStandIn.reply(true, "密码修改成功");
		});
	}

	/** The logged-in account when the request names it, else null. */
	private static JSONObject own(ServiceStandIn.Connection connection, JSONObject request) {
		return connection.account.optString("username").equals(request.optString("username")) ? connection.account : null;
	}

	/** A user's place in a home as the app reads it (AccountHomePermission). */
	static JSONObject permission(Store store, JSONObject userHome) throws Exception {
		JSONObject home = store.find("homes", "id", userHome.getInt("homeId"));
		List<JSONObject> doors = store.where("doors", "homeId", home.getInt("id"));
		JSONObject row = new JSONObject();
		for (String key : new String[] {"id", "comment", "alias", "isActivate", "isAdmin", "enabled", "authority", "doorAuthority"}) {
			row.put(key, userHome.opt(key));
		}
		row.put("homeName", home.optString("homeName"));
		row.put("home", new JSONObject().put("id", home.getInt("id")).put("address", home.optString("address")));
		row.put("bindingSmartHome", home.optJSONObject("smartHome") != null);
		row.put("bindingMcenter", home.optJSONObject("mcenter") != null);
		row.put("bindingDoor", !doors.isEmpty());
		return row;
	}
}
