/*
 * Drives SystemSettingActivity for accounts opened through HomeAccounts.openSettings and checks
 * each button's effect. The nickname and feedback dialogs change the service's store. The update
 * check compares against the release kept in the store's appinfo list. Switching account and exit
 * both log out, and three buttons start their screens. Each test uses its own username, so changes
 * one test makes in the shared store leave other tests' accounts alone. Replies are awaited by
 * watching a dialog close, or a toast or title text appear.
 */
package com.priridor.shome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.setting.AboutActivity;
import com.priridor.shome.activity.setting.SecurityActivity;
import com.priridor.shome.activity.setting.SystemSettingActivity;
import com.priridor.shome.activity.setting.house.MyHouseActivity;
import com.priridor.shome.activity.start.LoginActivity;
import com.priridor.smarthome.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.service.Store;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingTest {

	/**
	 * Called once for the class so the store the tests read and edit exists before the first test.
	 */
	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	/**
	 * Each call takes the most recent start off Robolectric's queue of started activities, so
	 * consecutive calls see consecutive starts.
	 */
	private static String started(SystemSettingActivity settings) {
		return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
	}

	/** Opens a dialog of the settings, fills its one field and presses OK. */
	private static Dialog submit(SystemSettingActivity settings, int button, int field, String text) {
		// The latest dialog is read right after the click with no wait, so the button must show
		// its dialog synchronously on the main looper.
		TestSupport.click(settings, button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(field)).setText(text);
		// Pressing OK sends the request; the dialog is returned still open because each test waits
		// on its own sign that the reply arrived.
		dialog.findViewById(R.id.dialog_ok_btn).performClick();
		return dialog;
	}

	@Test
	public void nicknameChangesOnTheServerAndInTheApp() throws Exception {
		SystemSettingActivity settings = HomeAccounts.openSettings("home_nick");
		final Dialog dialog = submit(settings, R.id.system_setting_change_nick, R.id.system_setting_new_nick, "新昵称");
		// The dialog closing is the sign that the reply arrived; only then are the app's logged-in
		// user and the store's account row compared with the new nickname.
		TestSupport.await("the change", () -> !dialog.isShowing());
		assertEquals("新昵称", TestSupport.app().getLoginUser().getNick());
		assertEquals("新昵称", TestSupport.service().store.find("accounts", "username", "home_nick").optString("nickname"));
	}

	@Test
	public void feedbackIsKeptByTheServer() throws Exception {
		SystemSettingActivity settings = HomeAccounts.openSettings("home_feedback");
		final Dialog dialog = submit(settings, R.id.system_setting_feedback, R.id.system_setting_feedback_value, "希望增加夜间模式");
		TestSupport.await("the feedback", () -> !dialog.isShowing());
		// The feedback row is found by the sender's username, so the server must record who sent
		// it next to the content.
		JSONObject kept = TestSupport.service().store.find("feedbacks", "username", "home_feedback");
		assertEquals("希望增加夜间模式", kept.optString("content"));
	}

	@Test
	public void updateCheckSaysUpToDateThenShowsANewerVersion() throws Exception {
		SystemSettingActivity settings = HomeAccounts.openSettings("home_update");
		TestSupport.click(settings, R.id.system_setting_update_app);
		// With the store untouched, the check must report the latest version, shown as a toast
		// with that string.
		TestSupport.await("up to date", () -> settings.getString(R.string.app_update_version_latest).equals(ShadowToast.getTextOfLatestToast()));

		Store store = TestSupport.service().store;
		// Only the first appinfo entry is edited, so the update check is expected to read that
		// entry; its version is kept in installed to be put back.
		JSONObject release = store.list("appinfo").getJSONObject(0);
		String installed = release.getString("version");
		// Edits are made under the store's lock, like every other store access in these tests, so
		// a request served at the same moment does not see a half-changed release.
		synchronized (store) {
			release.put("version", "1.1").put("context", "新增场景联动");
		}
		try {
			TestSupport.click(settings, R.id.system_setting_update_app);
			// The alert title must carry the new version 1.1, and the message must carry the
			// release's context text, checked once the title matches.
			TestSupport.await("the notice", () -> "发现新版本 1.1".equals(String.valueOf(
					((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertTitle)).getText())));
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("新增场景联动", ((TextView) notice.findViewById(R.id.message)).getText().toString());
		} finally {
			// Restoring in finally keeps later tests seeing the release as up to date; the old
			// text is not saved but written back as a literal, so a change to the store's seed
			// text needs the same change here.
			synchronized (store) {
				release.put("version", installed).put("context", "首个版本");
			}
		}
	}

	@Test
	public void switchingAccountLogsOutAndOpensLogin() throws Exception {
		SystemSettingActivity settings = HomeAccounts.openSettings("home_switch");
		TestSupport.click(settings, R.id.system_setting_shift_account);
		// No await follows the press of the positive button, so the logout and the start of
		// LoginActivity must be done by the time the click returns.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button1).performClick();
		assertEquals(LoginActivity.class.getName(), started(settings));
		assertFalse(TestSupport.app().isLogin);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void exitLogsOutAndClosesTheScreens() throws Exception {
		SystemSettingActivity settings = HomeAccounts.openSettings("home_exit");
		TestSupport.click(settings, R.id.system_setting_exit);
		// Exit is checked only by the login flag and the settings screen finishing; unlike
		// switching account, no next screen is asserted.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button1).performClick();
		assertFalse(TestSupport.app().isLogin);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void housesAboutAndSecurityOpenTheirScreens() throws Exception {
		SystemSettingActivity settings = HomeAccounts.openSettings("home_buttons");
		// Each click is followed by a read that consumes its start, so each assert sees only the
		// screen its own button opened.
		TestSupport.click(settings, R.id.system_setting_house_manage);
		assertEquals(MyHouseActivity.class.getName(), started(settings));
		TestSupport.click(settings, R.id.system_setting_about);
		assertEquals(AboutActivity.class.getName(), started(settings));
		TestSupport.click(settings, R.id.system_setting_safe);
		assertEquals(SecurityActivity.class.getName(), started(settings));
	}
}
