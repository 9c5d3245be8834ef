/*
 * Creates throwaway activated accounts in the service's store and logs them in, so a home test can
 * change an account's settings without touching demo's.
 */
package com.priridor.shome.home;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.setting.SystemSettingActivity;
import com.priridor.smarthome.R;

import org.json.JSONObject;

import stub.service.Store;

/** Accounts of the home tests' own (no home), so a test that changes one changes only its own. */
final class HomeAccounts {

	private HomeAccounts() {
	}

	/** Adds an activated account to the stand-in; its password is the username + "123". */
	static void add(String username) throws Exception {
		// Locked like the other tests' edits of the shared store. The username must be new, since
		// nothing here checks for a duplicate.
		Store store = TestSupport.service().store;
		synchronized (store) {
			store.add("accounts", new JSONObject().put("username", username).put("password", username + "123")
					.put("nickname", username).put("phone", "13912345678").put("email", username + "@service.example")
					.put("alias", "alias_" + username).put("activated", true));
		}
	}

	/** Logs a new account in and opens the settings from the home screen's gear. */
	static SystemSettingActivity openSettings(String username) throws Exception {
		add(username);
		MainActivity main = TestSupport.login(username, username + "123", MainActivity.class);
		// The gear button on the home screen starts the settings screen.
		TestSupport.click(main, R.id.right_button_setting);
		return TestSupport.next(main, SystemSettingActivity.class);
	}
}
