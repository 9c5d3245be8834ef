/*
 * Checks two app-wide behaviours under Robolectric. A request made after the session's connection
 * is closed must bring up the not-logged-in prompt, which logs out and returns to login.
 * AppStatusService must post an ongoing notification while the running tasks show no app screen on
 * top, and must remove it once one is on top or the service is destroyed. Each class calls
 * TestSupport.service() once first, and the tests poll with TestSupport.await because replies and
 * the service act off the test thread.
 */
package com.priridor.shome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.start.LoginActivity;
import com.priridor.shome.api.ApiAction;
import com.priridor.shome.service.AppStatusService;
import com.priridor.smarthome.R;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SessionAndBackgroundTest {

	/**
	 * Runs once before any test of the class; its return value is ignored, so it is called only
	 * for what it sets up before the first login.
	 */
	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	@Test
	public void aRequestOutsideTheSessionAsksToLogInAgain() throws Exception {
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		// The session ends: the next request goes out on a new connection that has not logged in
		// (the close finishes on MINA's thread first).
		ApiAction.close();
		// Gives the close time to finish before the click; if the click ran first, the request
		// could still use the logged-in connection and no prompt would appear.
		Thread.sleep(300);
		TestSupport.click(main, R.id.left_button);
		// The prompt comes from a reply on another thread, so the test polls until the latest
		// dialog exists and is showing rather than checking right after the click.
		TestSupport.await("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.not_login_message), ((TextView) prompt.findViewById(R.id.message)).getText().toString());
		// Pressing the positive button (button1) must clear the login flag, finish the main screen
		// and start LoginActivity, as the three asserts below check.
		prompt.findViewById(R.id.button1).performClick();
		assertFalse(TestSupport.app().isLogin);
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theNoticeShowsWhileTheAppIsInTheBackground() throws Exception {
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		// Logging in starts AppStatusService; Robolectric only records that start, so the recorded
		// intent is used to build and run the service by hand.
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(AppStatusService.class.getName(), started.getComponent().getClassName());
		// create() then startCommand(0, 1) drive the service as the system would on its first
		// start: 0 is the flags value and 1 the start id.
		ServiceController<AppStatusService> service = Robolectric.buildService(AppStatusService.class, started).create().startCommand(0, 1);
		final ShadowNotificationManager notices = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		try {
			// The notification is looked up by the id R.string.app_name, so the service must post
			// it under that id for this wait to end.
			TestSupport.await("the notice", () -> notices.getNotification(R.string.app_name) != null);
			Notification notice = notices.getNotification(R.string.app_name);
			assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);

			// A task whose top activity is MainActivity makes the app look foreground to anything
			// reading the running tasks; the service must notice this itself and cancel the
			// notice, which the await below polls for.
			ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
			front.topActivity = new ComponentName(main, MainActivity.class);
			shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
			TestSupport.await("the notice to go", () -> notices.getNotification(R.string.app_name) == null);
		} finally {
			// Destroying in finally stops the service even when an await times out, so it does not
			// keep running after a failed wait.
			service.destroy();
		}
	}

	@Test
	public void aServiceStartedTwiceLeavesNoNoticeAfterItStops() throws Exception {
		// Two startCommand calls with start ids 1 and 2 model a second start of a running service;
		// after destroy, no notice with the app_name id may be left.
		ServiceController<AppStatusService> service = Robolectric.buildService(AppStatusService.class).create().startCommand(0, 1).startCommand(0, 2);
		final ShadowNotificationManager notices = shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
		TestSupport.await("the notice", () -> notices.getNotification(R.string.app_name) != null);
		service.destroy();
		// A fixed sleep rather than await: polling for null would pass at the first empty moment,
		// while this checks the notice is still gone 1.5 s after destroy.
		Thread.sleep(1500);
		assertNull(notices.getNotification(R.string.app_name));
	}
}
