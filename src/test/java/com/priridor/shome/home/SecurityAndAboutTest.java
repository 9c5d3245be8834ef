/*
 * Covers the security screen of a fresh account, which shows its phone and email masked and
 * changes its password through a dialog. It also covers the about screen's call prompt and guide
 * link. The password test uses its own account from HomeAccounts, so demo's password stays the
 * same for the other tests.
 */
package com.priridor.shome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.setting.AboutActivity;
import com.priridor.shome.activity.setting.SecurityActivity;
import com.priridor.shome.activity.setting.SystemSettingActivity;
import com.priridor.shome.activity.start.GetStartedActivity;
import com.priridor.smarthome.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurityAndAboutTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	/**
	 * Both new-password fields get the same text, so only the old password decides the outcome,
	 * then the dialog is submitted.
	 */
	private static void fill(Dialog dialog, String oldPassword, String newPassword) {
		((TextView) dialog.findViewById(R.id.system_setting_old_password)).setText(oldPassword);
		((TextView) dialog.findViewById(R.id.system_setting_new_password)).setText(newPassword);
		((TextView) dialog.findViewById(R.id.system_setting_confirm_new_password)).setText(newPassword);
		dialog.findViewById(R.id.dialog_ok_btn).performClick();
	}

	@Test
	public void showsTheMaskedContactsAndChangesThePassword() throws Exception {
		SystemSettingActivity settings = HomeAccounts.openSettings("home_secure");
		TestSupport.click(settings, R.id.system_setting_safe);
		SecurityActivity security = TestSupport.next(settings, SecurityActivity.class);
		// Masked forms of the phone and email that HomeAccounts.add stored for this account.
		assertEquals("已绑定：139****5678", ((TextView) security.findViewById(R.id.security_phone_binded_text)).getText().toString());
		assertEquals("已绑定：h**********@service.example", ((TextView) security.findViewById(R.id.security_email_binded_text)).getText().toString());

		TestSupport.click(security, R.id.security_modify_password_btn);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The service refuses a wrong old password, and the dialog must stay open for another try.
		fill(dialog, "wrong", "secure456");
		TestSupport.await("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		fill(dialog, "home_secure123", "secure456");
		TestSupport.await("the change", () -> !dialog.isShowing());

		// Logging in with the new password shows that the change reached the service.
		TestSupport.login("home_secure", "secure456", MainActivity.class);
	}

	@Test
	public void thePhoneNumberAsksThenCallsAndTheGuideOpens() {
		// The about screen needs no login, so it is built directly.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TestSupport.click(about, R.id.system_setting_about_phone);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(about.getString(R.string.system_setting_about_call_phone_msg), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The call starts only after the positive button is clicked and the main looper has run.
		ShadowLooper.idleMainLooper();
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());

		// The guide link must start GetStartedActivity.
		TestSupport.click(about, R.id.system_setting_about_getstarted);
		assertEquals(GetStartedActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}
}
