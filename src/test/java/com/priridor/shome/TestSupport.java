/*
 * Helpers the screen tests share; callers start with service(). await drives the main looper while
 * polling a condition, and next uses await to catch the intent an activity started and builds that
 * activity. login chains typing, clicking and next.
 */
package com.priridor.shome;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.priridor.shome.activity.start.LoginActivity;
import com.priridor.shome.core.AppConfig;
import com.priridor.shome.core.AppContext;
import com.priridor.smarthome.R;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.service.ServiceStandIn;

/** What the screen tests share: the service stand-in, waiting for replies, moving between screens. */
public final class TestSupport {

	private TestSupport() {
	}

	/** The service stand-in, started once per JVM. */
	public static ServiceStandIn service() {
		return ServiceStandIn.start();
	}

	/** Runs the main looper until the condition holds (replies arrive on other threads). */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		// Allows 20 seconds of wall-clock time. Each round runs pending main-looper work, so
		// callbacks posted from worker threads execute, then sleeps 20 ms to let those threads
		// progress.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits for the activity that `from` starts next and brings it up. */
	public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		final Activity source = from;
		// An array because the anonymous Callable cannot assign a local variable.
		final Intent[] started = new Intent[1];
		await(type.getSimpleName() + " to start", new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes the intent off the queue, so an intent seen here is not returned
				// again.
				started[0] = shadowOf(source).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertNotNull(started[0].getComponent());
		// Fails when another activity was started first instead of the expected one.
		if (!type.getName().equals(started[0].getComponent().getClassName())) {
			throw new AssertionError("started " + started[0].getComponent().getClassName() + ", not " + type.getName());
		}
		// Built with the started intent so its extras reach the new activity.
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** Types into a view of the activity. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Clicks a view of the activity. */
	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick runs the click listener at once on this thread.
		assertNotNull("no view " + id, view);
		view.performClick();
	}

	/**
	 * Logs in through the log-in screen (first run over, so the app goes on to the home screen) and
	 * returns the screen it opened.
	 */
	public static <T extends Activity> T login(String username, String password, Class<T> next) throws Exception {
		service();
		// Written with commit so the flag is stored before LoginActivity reads it.
		AppConfig.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(AppConfig.APP_FISRT_RUN, false).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username_text, username);
		type(login, R.id.login_password_text, password);
		click(login, R.id.login_ok);
		return next(login, next);
	}

	public static AppContext app() {
		// The cast holds only when the test application is an AppContext.
		return (AppContext) RuntimeEnvironment.getApplication();
	}
}
