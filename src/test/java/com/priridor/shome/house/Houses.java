/*
 * Gives the house tests an account of their own, homes tied to it, and the path from login to the
 * list of houses, by writing the service's store directly under its lock. The remaining helpers
 * wait for the dialog on top, type into and click its views, and draw a door row into a reused
 * view.
 */
package com.priridor.shome.house;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.setting.SystemSettingActivity;
import com.priridor.shome.activity.setting.house.MyHouseActivity;
import com.priridor.smarthome.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import stub.service.Store;

/** What the house tests share: an account of their own in the stand-in, its homes, the way to "my houses". */
final class Houses {

	private Houses() {
	}

	/** An account of the test's own (made once per JVM) with no homes yet; returns its id. */
	static int account(String username) throws Exception {
		Store store = TestSupport.service().store;
		// The find and the add happen under one lock, so two callers with the same name cannot
		// both add an account.
		synchronized (store) {
			JSONObject account = store.find("accounts", "username", username);
			if (account == null) {
				// Every account gets the password house123, which myHouses logs in with, and is
				// marked activated so the login accepts it.
				account = store.add("accounts", new JSONObject().put("username", username).put("password", "house123")
						.put("nickname", username).put("phone", "").put("email", username + "@service.example")
						.put("alias", "alias_" + username).put("activated", true));
			}
			return account.getInt("id");
		}
	}

	/** Puts a home for the account into the stand-in's memory; returns the home's id. */
	static int home(int accountId, String name, boolean admin) throws Exception {
		Store store = TestSupport.service().store;
		synchronized (store) {
			// The address is the name with a fixed suffix, and mcenter and smartHome start as JSON
			// null, so a new home has no unit bound.
			JSONObject home = store.add("homes", new JSONObject().put("homeName", name).put("address", name + "路8号")
					.put("mcenter", JSONObject.NULL).put("smartHome", JSONObject.NULL));
			// The userHomes row is what ties the home to the account; admin goes into isAdmin,
			// while the other fields are the same for every link.
			store.add("userHomes", new JSONObject().put("accountId", accountId).put("homeId", home.getInt("id"))
					.put("comment", "").put("alias", "").put("isActivate", true).put("isAdmin", admin).put("enabled", true)
					.put("authority", "0,1,3,4,5,8,9,168").put("doorAuthority", ""));
			return home.getInt("id");
		}
	}

	/** Logs in and goes home screen -> settings -> my houses. */
	static MyHouseActivity myHouses(String username) throws Exception {
		// Uses the password that account sets, so only accounts made there can pass through here.
		MainActivity main = TestSupport.login(username, "house123", MainActivity.class);
		TestSupport.click(main, R.id.right_button_setting);
		SystemSettingActivity settings = TestSupport.next(main, SystemSettingActivity.class);
		TestSupport.click(settings, R.id.system_setting_house_manage);
		return TestSupport.next(settings, MyHouseActivity.class);
	}

	/** Door row `position` of a house screen, drawn into the view that row `from` had. */
	static View recycledDoor(Activity activity, int position, int from) {
		ListView list = (ListView) activity.findViewById(R.id.house_bind_door_listview);
		// Drawing `from` first and passing its view as convertView makes the adapter refill a view
		// that held another row, as a scrolling list does.
		return list.getAdapter().getView(position, list.getAdapter().getView(from, null, list), list);
	}

	/** The dialog on top, once it is showing. */
	static Dialog dialog() throws Exception {
		// A dialog built but not yet shown, or the previous one already dismissed, fails the
		// isShowing check, so polling continues until the new one is up.
		TestSupport.await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	static void click(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		view.performClick();
	}
}
