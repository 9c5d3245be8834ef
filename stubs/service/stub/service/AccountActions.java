/*
 * The service stand-in's account actions (log-in, registration, the app's release info,
 * activation by phone, recovering a password), answered from the accounts and release it keeps.
 * It also stands in for the SMS and e-mail gateways: a security code it "sends" is printed to its
 * own output and kept in the "securityCodes" list (username, use, to, code, checked) until it comes
 * back. Part of the stand-in, not the real server.
 */
package stub.service;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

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

		// 激活：短信验证码发到所填手机，验证通过后绑定手机并激活账号
		service.onOpen("/brandphone/activate", (connection, request) -> {
			JSONObject account = store.find("accounts", "username", request.optString("username"));
			String phone = request.optString("phone");
			if (account == null) return ServiceStandIn.reply(false, "用户不存在");
			if (!phone.matches("1\\d{10}")) return ServiceStandIn.reply(false, "手机号码不正确");
			send(store, account, "activate", phone);
			return ServiceStandIn.reply(true, "验证码已发送至" + phone);
		});

		service.onOpen("/brandphone/checksubmit", (connection, request) -> {
			JSONObject account = store.find("accounts", "username", request.optString("username"));
			JSONObject code = check(store, request, "activate");
			if (account == null || code == null) return ServiceStandIn.reply(false, "验证码错误");
			account.put("phone", code.getString("to")).put("activated", true);
			store.remove("securityCodes", "username", account.getString("username"));
			return ServiceStandIn.reply(true, "激活成功");
		});

		// 找回密码：isexist 1 手机和邮箱都有，2 只有手机，3 只有邮箱，0 都没有
		service.onOpen("/achieve/lookfor", (connection, request) -> {
			JSONObject account = store.find("accounts", "username", request.optString("username"));
			if (account == null) return ServiceStandIn.reply(false, "用户不存在");
			boolean phone = !account.optString("phone").isEmpty();
			boolean email = !account.optString("email").isEmpty();
			int isexist = phone && email ? 1 : phone ? 2 : email ? 3 : 0;
			return ServiceStandIn.reply(true, isexist == 0 ? "该账号未绑定手机和邮箱" : null).put("isexist", isexist);
		});

		service.onOpen("/achieve/securityemail", (connection, request) -> {
			JSONObject account = store.find("accounts", "username", request.optString("username"));
			if (account == null || account.optString("email").isEmpty()) return ServiceStandIn.reply(false, "该账号未绑定邮箱");
			send(store, account, "recover", account.getString("email"));
			return ServiceStandIn.reply(true, "验证码已发送至" + account.getString("email"));
		});

		service.onOpen("/achieve/checkoutansweremail", (connection, request) -> {
			JSONObject code = check(store, request, "recover");
			if (code == null) return ServiceStandIn.reply(false, "验证码错误");
			code.put("checked", true);
			return ServiceStandIn.reply(true, "验证成功");
		});

		service.onOpen("/achieve/securityphone", (connection, request) -> {
			JSONObject account = store.find("accounts", "username", request.optString("username"));
			if (account == null || account.optString("phone").isEmpty()) return ServiceStandIn.reply(false, "该账号未绑定手机");
			send(store, account, "recover", account.getString("phone"));
			return ServiceStandIn.reply(true, "验证码已发送至" + account.getString("phone"))
					.put("question", account.optString("question"));
		});

		service.onOpen("/achieve/checkoutanswerphone", (connection, request) -> {
			JSONObject account = store.find("accounts", "username", request.optString("username"));
			JSONObject code = check(store, request, "recover");
			if (account == null || code == null) return ServiceStandIn.reply(false, "验证码错误");
			if (!account.optString("question").equals(request.optString("question"))
					|| !account.optString("answer").equals(request.optString("answer"))) {
				return ServiceStandIn.reply(false, "密保答案错误");
			}
			code.put("checked", true);
			return ServiceStandIn.reply(true, "验证成功");
		});

		service.onOpen("/achieve/updatepwdpe", (connection, request) -> {
			JSONObject account = store.find("accounts", "username", request.optString("username"));
			JSONObject code = check(store, request, "recover");
			if (account == null || code == null || !code.optBoolean("checked")) return ServiceStandIn.reply(false, "验证码错误");
			if (request.optString("password").isEmpty()) return ServiceStandIn.reply(false, "密码不能为空");
			account.put("password", request.getString("password"));
			store.remove("securityCodes", "username", account.getString("username"));
			return ServiceStandIn.reply(true, "密码修改成功");
		});
	}

	/** "Sends" a new code to a phone or mailbox (prints it) and keeps it, replacing the account's last one. */
	private static void send(Store store, JSONObject account, String use, String to) throws Exception {
		String username = account.getString("username");
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		store.remove("securityCodes", "username", username);
		store.add("securityCodes", new JSONObject().put("username", username).put("use", use).put("to", to)
				.put("code", code).put("checked", false));
		System.out.println("[stand-in " + (to.contains("@") ? "e-mail" : "SMS") + "] to " + to + ": 验证码 " + code);
	}

	/** The kept code of the request's username for that use when the request brings it back, else null. */
	private static JSONObject check(Store store, JSONObject request, String use) {
		JSONObject code = store.find("securityCodes", "username", request.optString("username"));
		if (code == null || !use.equals(code.optString("use")) || !code.optString("code").equals(request.optString("securitycode"))) {
			return null;
		}
		return code;
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
