/*
 * The service stand-in's account actions (log-in, registration, the app's release info),
 * answered from the accounts and release it keeps. Part of the stand-in, not the real server.
 */
package stub.service;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

class AccountActions {

	static void register(final ServiceStandIn service) {
		final Store store = service.store;

		service.onOpen("/login", (connection, request) -> {
			JSONObject account = store.find("accounts", "username", request.optString("username"));
			if (account == null || !account.optString("password").equals(request.optString("password"))) {
				return ServiceStandIn.reply(false, "用户名或密码错误");
			}
			if (!account.optBoolean("activated")) {
				return ServiceStandIn.reply(false, "账号未激活").put("isactivation", false);
			}
			connection.account = account;
			JSONObject user = new JSONObject();
			for (String key : new String[] {"id", "username", "nickname", "phone", "email", "alias"}) {
				user.put(key, account.opt(key));
			}
			user.put("password", md5(account.optString("password")));
			return ServiceStandIn.reply(true, "登录成功").put("obj", user);
		});

		service.onOpen("/appinfo", (connection, request) ->
				ServiceStandIn.reply(true, null).put("obj", store.list("appinfo").getJSONObject(0)));

		service.onOpen("/register", (connection, request) -> {
			String username = request.optString("username");
			if (username.isEmpty() || store.find("accounts", "username", username) != null) {
				return ServiceStandIn.reply(false, "用户名已存在");
			}
			JSONObject account = new JSONObject();
			for (String key : new String[] {"username", "password", "email", "question", "answer"}) {
				account.put(key, request.optString(key));
			}
			account.put("nickname", username).put("phone", "").put("activated", false);
			store.add("accounts", account).put("alias", "alias_" + account.getInt("id"));
			return ServiceStandIn.reply(true, "注册成功");
		});
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
