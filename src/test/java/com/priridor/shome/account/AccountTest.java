package com.priridor.shome.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.setting.AboutActivity;
import com.priridor.shome.activity.setting.house.AddHouseActivity;
import com.priridor.shome.activity.start.ActivationAccountActivity;
import com.priridor.shome.activity.start.FoundPasswordActivity;
import com.priridor.shome.activity.start.GetStartedActivity;
import com.priridor.shome.activity.start.LoginActivity;
import com.priridor.shome.activity.start.RegisterActivity;
import com.priridor.shome.activity.start.TermsOfUseActivity;
import com.priridor.shome.core.AppConfig;
import com.priridor.smarthome.R;

import java.util.Scanner;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Register, activate, recover a password and the guide, through the screens against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	/**
	 * Starts the log-in and returns at once; the caller waits for whatever the reply brings.
	 */
	private static LoginActivity login(String username, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.type(login, R.id.login_username_text, username);
		TestSupport.type(login, R.id.login_password_text, password);
		TestSupport.click(login, R.id.login_ok);
		return login;
	}

	/** Waits for the showing dialog with that message and presses its button (button1 or button2). */
	private static void answer(final String message, int button) throws Exception {
		// Matches on the message view that CustomAlertDialog fills, and waits until that dialog is
		// showing.
		TestSupport.await("the dialog " + message, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& message.equals(((TextView) dialog.findViewById(R.id.message)).getText().toString());
		});
		// button1 is the dialog's positive button and button2 its negative one.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
	}

	private static void toast(String text) throws Exception {
		// Only the latest toast is compared, so a later toast hides an earlier match.
		TestSupport.await("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The security code the stand-in "sent" to the account. */
	private static String sentCode(String username) {
		// optString gives an empty string when the record has no code.
		return TestSupport.service().store.find("securityCodes", "username", username).optString("code");
	}

	private static View page(Activity activity) {
		// The first child of content_view, which the activation and recovery tests use as a
		// ViewAnimator of steps.
		return ((ViewGroup) activity.findViewById(R.id.content_view)).getChildAt(0);
	}

	@Test
	public void registerShowsTermsRefusesATakenNameThenOffersActivation() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.click(login, R.id.login_register);
		RegisterActivity register = TestSupport.next(login, RegisterActivity.class);

		TestSupport.click(register, R.id.register_terms_of_use);
		TermsOfUseActivity terms = TestSupport.next(register, TermsOfUseActivity.class);
		WebView page = (WebView) terms.findViewById(R.id.terms_of_use_content);
		// The WebView shadow only records the URL, so the page text is checked by reading the
		// asset directly.
		assertEquals("file:///android_asset/termsofuse.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(new Scanner(terms.getAssets().open("termsofuse.html"), "UTF-8").useDelimiter("\\A").next().contains("服务条款"));

		TestSupport.type(register, R.id.register_username_text, "demo");
		TestSupport.type(register, R.id.register_password_text, "secret1");
		TestSupport.type(register, R.id.register_confirm_password_text, "secret1");
		TestSupport.type(register, R.id.register_email_text, "newcomer@service.example");
		TestSupport.click(register, R.id.register_question_text);
		// The question picker opens as a PopupWindow, found through the application's shadow.
		PopupWindow questions = shadowOf(TestSupport.app()).getLatestPopupWindow();
		ListView list = (ListView) questions.getContentView();
		// Picks the ninth question; the account check at the end expects its text.
		list.performItemClick(null, 8, 8);
		assertFalse(questions.isShowing());
		TestSupport.type(register, R.id.register_answer_text, "小王");
		TestSupport.click(register, R.id.right_button);
		// demo already exists in the store, so the first submit must be refused.
		toast("用户名已存在");

		TestSupport.type(register, R.id.register_username_text, "newcomer");
		TestSupport.click(register, R.id.right_button);
		answer(register.getString(R.string.register_success_is_activation_account), R.id.button1);
		// Accepting the offer starts activation with the new name and password as extras.
		Intent activation = shadowOf(register).getNextStartedActivity();
		assertEquals(ActivationAccountActivity.class.getName(), activation.getComponent().getClassName());
		assertEquals("newcomer", activation.getStringExtra("username"));
		assertEquals("secret1", activation.getStringExtra("password"));
		JSONObject account = TestSupport.service().store.find("accounts", "username", "newcomer");
		assertEquals("你最好的朋友是?", account.getString("question"));
		assertEquals("newcomer@service.example", account.getString("email"));
	}

	@Test
	public void activationChecksTheTextedCodeLogsInAndOffersToBindAHouse() throws Exception {
		LoginActivity login = login("fresh", "fresh123");
		answer(login.getString(R.string.login_is_activation_account), R.id.button1);
		final ActivationAccountActivity activation = TestSupport.next(login, ActivationAccountActivity.class);
		final ViewAnimator pages = (ViewAnimator) page(activation);

		TestSupport.type(activation, R.id.activation_mobile_value, "13700137000");
		TestSupport.click(activation, R.id.right_button);
		TestSupport.await("the code page", () -> pages.getDisplayedChild() == 1);
		TestSupport.type(activation, R.id.activation_code_value, "0000000");
		TestSupport.click(activation, R.id.right_button);
		// A wrong code is refused with a toast, and the page stays.
		toast("验证码错误");

		TestSupport.type(activation, R.id.activation_code_value, sentCode("fresh"));
		TestSupport.click(activation, R.id.right_button);
		answer(activation.getString(R.string.activation_success_is_bind_house), R.id.button1);
		Intent bind = shadowOf(activation).getNextStartedActivity();
		assertEquals(AddHouseActivity.class.getName(), bind.getComponent().getClassName());
		// getBooleanExtra defaults to false here, so the assertion needs the activation screen to
		// set the flag.
		assertTrue(bind.getBooleanExtra("PreviousIsActivationAccount", false));
		// Success also logs the user in, with the phone just entered.
		assertEquals("fresh", TestSupport.app().getLoginUser().getUsername());
		assertEquals("13700137000", TestSupport.app().getLoginUser().getPhone());
	}

	@Test
	public void recoverByPhoneAnswersTheQuestionSetsANewPasswordThatLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.click(login, R.id.login_forget_password);
		final FoundPasswordActivity found = TestSupport.next(login, FoundPasswordActivity.class);
		final ViewAnimator pages = (ViewAnimator) page(found);

		TestSupport.type(found, R.id.found_password_for_username, "forgetful");
		TestSupport.click(found, R.id.right_button);
		TestSupport.await("the method page", () -> pages.getDisplayedChild() == 1);
		// This account offers email as well, though the test takes the phone route.
		assertEquals(View.VISIBLE, found.findViewById(R.id.found_password_for_method_group_item_email_layout).getVisibility());
		TestSupport.click(found, R.id.found_password_for_method_group_item_mobile);
		TestSupport.click(found, R.id.right_button);
		TestSupport.await("the code page", () -> pages.getDisplayedChild() == 2);
		// The question shown is the one stored for the account.
		assertEquals("你母亲的姓名是?", ((TextView) found.findViewById(R.id.found_password_method_for_mobile_question)).getText().toString());

		TestSupport.type(found, R.id.found_password_method_for_mobile_answer, "王芳");
		// The answer and the code are sent together from the code page.
		TestSupport.type(found, R.id.found_password_method_for_mobile_code, sentCode("forgetful"));
		TestSupport.click(found, R.id.right_button);
		TestSupport.await("the new password page", () -> pages.getDisplayedChild() == 3);
		TestSupport.type(found, R.id.found_password_setting_new_password, "newpass1");
		TestSupport.type(found, R.id.found_password_setting_new_password_confirm, "newpass1");
		TestSupport.click(found, R.id.right_button);
		// The screen closes itself once the new password is accepted.
		TestSupport.await("the screen to close", found::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

		// Clears the first-run flag so a successful log-in goes to MainActivity rather than the
		// guide.
		AppConfig.getSharedPreferences(TestSupport.app()).edit().putBoolean(AppConfig.APP_FISRT_RUN, false).commit();
		final LoginActivity again = login("forgetful", "newpass1");
		TestSupport.await("the home screen", () -> {
			// Each poll consumes one started intent, so any other intent before MainActivity's is
			// skipped.
			Intent next = shadowOf(again).getNextStartedActivity();
			return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
		});
	}

	@Test
	public void recoveryForAnAccountWithNeitherPhoneNorEmailStaysOnTheUsernamePage() throws Exception {
		// A record with empty phone and email and no other fields.
		TestSupport.service().store.add("accounts", new JSONObject().put("username", "hermit").put("phone", "").put("email", ""));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.click(login, R.id.login_forget_password);
		FoundPasswordActivity found = TestSupport.next(login, FoundPasswordActivity.class);
		TestSupport.type(found, R.id.found_password_for_username, "hermit");
		TestSupport.click(found, R.id.right_button);
		toast("该账号未绑定手机和邮箱");
		assertEquals(0, ((ViewAnimator) page(found)).getDisplayedChild());
		// The submit button must be enabled after the refusal.
		assertTrue(found.findViewById(R.id.right_button).isEnabled());
	}

	@Test
	public void guidePagesBySwipeOpensHomeOnFirstRunAndFromAboutJustCloses() throws Exception {
		// First run is switched on so the guide's skip button leads home.
		AppConfig.getSharedPreferences(TestSupport.app()).edit().putBoolean(AppConfig.APP_FISRT_RUN, true).commit();
		GetStartedActivity first = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
		// The root of the guide's layout, which the steps below drive as a horizontal pager.
		ViewGroup pages = (ViewGroup) ((ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A 280-pixel drag to the left, from x 300 to 20, released 400 ms after the down.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, 200, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 20, 200, 0));
		// Runs posted work before the snap is advanced.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		pages.computeScroll(); // what drawing the next frame does: it snaps to the second page
		// One page width of scroll means the second page is showing.
		assertEquals(pages.getWidth(), pages.getScrollX());

		TestSupport.click(first, R.id.start_skip);
		assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());
		// Skipping also stores that the first run is over.
		assertFalse(AppConfig.getSharedPreferences(TestSupport.app()).getBoolean(AppConfig.APP_FISRT_RUN, true));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TestSupport.click(about, R.id.system_setting_about_getstarted);
		GetStartedActivity later = TestSupport.next(about, GetStartedActivity.class);
		// When opened from About, the guide hides its skip button.
		assertEquals(View.GONE, later.findViewById(R.id.start_skip).getVisibility());
		TestSupport.click(later, R.id.start_begin);
		// Begin then just closes the guide without starting any screen.
		assertNull(shadowOf(later).getNextStartedActivity());
		assertTrue(later.isFinishing());
	}
}
