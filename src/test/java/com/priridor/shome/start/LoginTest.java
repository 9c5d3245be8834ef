/*
 * Drives the login screens against a service started once for the class. submit fills
 * LoginActivity and presses OK, and started waits for the activity that login launches. Each test
 * checks one path: splash timing, the first-run guide versus the home screen with remembered
 * credentials, the server's error message, refusal before sending, and the offer to activate an
 * inactive account.
 */
package com.priridor.shome.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.start.ActivationAccountActivity;
import com.priridor.shome.activity.start.GetStartedActivity;
import com.priridor.shome.activity.start.LoginActivity;
import com.priridor.shome.activity.start.StartActivity;
import com.priridor.shome.core.AppConfig;
import com.priridor.smarthome.R;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	private static LoginActivity submit(String username, String password, boolean remember) {
		// setup runs create, start and resume, so the views exist before typing.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.type(login, R.id.login_username_text, username);
		TestSupport.type(login, R.id.login_password_text, password);
		((CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(remember);
		TestSupport.click(login, R.id.login_ok);
		return login;
	}

	private static Intent started(final LoginActivity login) throws Exception {
		final Intent[] next = new Intent[1];
		// The login reply arrives asynchronously, so the started intent is polled for; the
		// one-element array lets the lambda keep what it found.
		TestSupport.await("the next screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void splashFadesInThenOpensLogin() {
		StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Nothing starts right after setup; the splash opens login only later.
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Advancing the main looper by three seconds lets the delayed start run.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void loginOpensTheGuideOnFirstRunThenHomeAndRemembersTheAccount() throws Exception {
		Intent first = started(submit("demo", "demo123", true));
		assertEquals(GetStartedActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("demo", TestSupport.app().getLoginUser().getUsername());

		// Clearing the first-run flag makes the second login go to MainActivity instead of the
		// guide.
		AppConfig.getSharedPreferences(TestSupport.app()).edit().putBoolean(AppConfig.APP_FISRT_RUN, false).commit();
		Intent later = started(submit("demo", "demo123", true));
		assertEquals(MainActivity.class.getName(), later.getComponent().getClassName());

		// A fresh login screen shows the username, password and checked box, because the earlier
		// logins were submitted with remember set to true.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("demo", ((TextView) again.findViewById(R.id.login_username_text)).getText().toString());
		assertEquals("demo123", ((TextView) again.findViewById(R.id.login_password_text)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.login_remember_me)).isChecked());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity login = submit("demo", "wrong", false);
		// The toast must carry the text the service returns for a wrong password.
		TestSupport.await("the message", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyUsernameIsRefusedBeforeSending() {
		LoginActivity login = submit("", "demo123", false);
		TextView username = (TextView) login.findViewById(R.id.login_username_text);
		// The empty field gets the not-empty error. Idling the looper then lets any queued work
		// run, and the app must still not be logged in.
		assertEquals(login.getString(R.string.validator_not_empty), String.valueOf(username.getError()));
		ShadowLooper.idleMainLooper();
		assertFalse(TestSupport.app().isLogin);
	}

	@Test
	public void accountNotActivatedOffersActivation() throws Exception {
		LoginActivity login = submit("newbie", "newbie123", false);
		TestSupport.await("the activation offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		// The activation screen receives the typed username and password as extras.
		Intent activation = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivationAccountActivity.class.getName(), activation.getComponent().getClassName());
		assertEquals("newbie", activation.getStringExtra("username"));
		assertEquals("newbie123", activation.getStringExtra("password"));
	}
}
