/*
 * The service stand-in's actions for the home screen, settings and security (issue [home]).
 * Part of the stand-in, not the real server.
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
				datas.put(permission(store, userHome));
			}
			return ServiceStandIn.reply(true, null).put("datas", datas);
		});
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
