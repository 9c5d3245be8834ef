/*
 * The service stand-in's actions for users of a home and their permissions ([permission]). Part of the stand-in, not the real server.
 * A home's users are its accounts' places in it (store list "userHomes"); the features a user may be
 * given come from stubs/data/permission.json ("permissionAuthorities"); each change is written to
 * the home's authority history (store list "history", kind "authority").
 */
package stub.service;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthorityActions {

	static void register(final ServiceStandIn service) {
		final Store store = service.store;

		service.on("/authority/userAuthoritylist", (connection, request) -> {
			JSONArray datas = new JSONArray();
			for (JSONObject userHome : store.where("userHomes", "homeId", request.optInt("homeId"))) {
				// the administrator is the home's owner, not one of the users it manages
				if (!userHome.optBoolean("isAdmin")) datas.put(HomeActions.permission(store, userHome));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});

		service.on("/authority/addAuthority", (connection, request) -> {
			int homeId = request.optInt("homeId");
			JSONObject account = store.find("accounts", "username", request.optString("userName"));
			if (account == null) return ServiceStandIn.reply(false, "该用户不存在");
			if (HouseActions.userHome(store, account.getInt("id"), homeId) != null) {
				return ServiceStandIn.reply(false, "该用户已是此家庭的用户");
			}
			JSONObject userHome = new JSONObject().put("accountId", account.getInt("id")).put("homeId", homeId)
					.put("comment", request.optString("comment")).put("alias", "").put("isActivate", false)
					.put("isAdmin", false).put("enabled", true).put("authority", "").put("doorAuthority", "");
			store.add("userHomes", userHome);
			record(store, userHome, "添加用户 " + account.optString("username") + "（" + userHome.optString("comment") + "）");
			return ServiceStandIn.reply(true, "添加成功");
		});

		service.on("/authority/updateAuthorizeAlias", (connection, request) -> {
			JSONObject userHome = user(store, request);
			if (userHome == null) return ServiceStandIn.reply(false, "该用户不存在");
			String old = userHome.optString("comment");
			// the app shows a user by the comment and renames it through the alias
			userHome.put("alias", request.optString("alias")).put("comment", request.optString("alias"));
			record(store, userHome, "用户 " + old + " 改名为 " + userHome.optString("comment"));
			return ServiceStandIn.reply(true, "修改成功");
		});

		service.on("/authority/updateAuthorityStatus", (connection, request) -> {
			JSONObject userHome = user(store, request);
			if (userHome == null) return ServiceStandIn.reply(false, "该用户不存在");
			userHome.put("enabled", request.optBoolean("status"));
			record(store, userHome, (userHome.optBoolean("enabled") ? "启用用户 " : "停用用户 ") + userHome.optString("comment"));
			return ServiceStandIn.reply(true, "修改成功");
		});

		service.on("/authority/delAuthority", (connection, request) -> {
			JSONObject userHome = user(store, request);
			if (userHome == null) return ServiceStandIn.reply(false, "该用户不存在");
			store.remove("userHomes", "id", userHome.getInt("id"));
			record(store, userHome, "删除用户 " + userHome.optString("comment"));
			return ServiceStandIn.reply(true, "删除成功");
		});

		service.on("/authority/listauthority", (connection, request) -> {
			JSONObject userHome = user(store, request);
			if (userHome == null) return ServiceStandIn.reply(false, "该用户不存在");
			JSONArray doors = new JSONArray();
			for (JSONObject door : store.where("doors", "homeId", userHome.getInt("homeId"))) {
				doors.put(new JSONObject().put("id", door.getInt("id")).put("doorName", door.optString("doorName")));
			}
			return ServiceStandIn.reply(true, null).put("datas", store.list("permissionAuthorities")).put("doors", doors)
					.put("auth", userHome.optString("authority")).put("doorAuth", userHome.optString("doorAuthority"));
		});

		service.on("/authority/updateAuthority", (connection, request) -> {
			JSONObject userHome = user(store, request);
			if (userHome == null) return ServiceStandIn.reply(false, "该用户不存在");
			userHome.put("authority", request.optString("authValue")).put("doorAuthority", request.optString("doorAuthValue"));
			record(store, userHome, "修改用户 " + userHome.optString("comment") + " 的权限");
			return ServiceStandIn.reply(true, "修改成功");
		});
	}

	/** The user's place in a home named by the request's userHomeId, or null. */
	private static JSONObject user(Store store, JSONObject request) {
		return store.find("userHomes", "id", request.optInt("userHomeId"));
	}

	/** Writes a change to the home's authority history. */
	private static void record(Store store, JSONObject userHome, String content) throws Exception {
		HistoryActions.record(store, userHome.getInt("homeId"), null, "authority", content, System.currentTimeMillis(), "");
	}
}
