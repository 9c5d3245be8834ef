/*
 * Drives the app's push handling end to end under Robolectric. Each test broadcasts an intent
 * shaped like a push-SDK delivery, then idles the main looper so the receiver and anything it
 * posts have run. It then checks the screens, dialogs, ringtone and wake lock that follow. Tests
 * seed their own accounts, homes, doors and memberships into the store behind
 * TestSupport.service(), each write holding the store's lock, and the numeric "type" in the extra
 * JSON picks the behaviour: a kept invitation, a doorbell, a screen reload, or the screen a tapped
 * notification opens.
 */
package com.priridor.shome.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.access.RoomAccessActivity;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.message.MessageActivity;
import com.priridor.shome.activity.message.MessageSettingActivity;
import com.priridor.shome.activity.monitor.OpenDoorActivity;
import com.priridor.shome.activity.permission.PermissionActivity;
import com.priridor.shome.activity.securityalarm.SecurityAlarmActivity;
import com.priridor.shome.entity.HomeAuthorityVo;
import com.priridor.shome.receiver.PhoneRingManager;
import com.priridor.shome.service.AppStatusService;
import com.priridor.smarthome.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.service.Store;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	@BeforeClass
	public static void startService() {
		// Runs once before any test, so the store every helper below reads from is in place.
		TestSupport.service();
	}

	/**
	 * Each call reads the store through TestSupport.service(), so the records added here are the
	 * ones the tests later find changed by the app.
	 */
	private static Store store() {
		return TestSupport.service().store;
	}

	/** A push as the SDK delivers it to the app. */
	private static void push(String action, int id, String title, String alert, String extra) {
		Intent push = new Intent(action);
		push.addCategory("com.priridor.smarthome");
		push.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id);
		push.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, title);
		push.putExtra(JPushInterface.EXTRA_ALERT, alert);
		push.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		// Sent from the application context, so receivers the app registers get it just as they
		// would a real delivery.
		TestSupport.app().sendBroadcast(push);
		// Runs the queued main-looper work before returning, so callers can assert at once on
		// dialogs, ringing or started activities without racing the broadcast.
		ShadowLooper.idleMainLooper();
	}

	private static void refresh(String extra) {
		// Id 0 with an empty title and alert: only the extra's type and fields matter to the
		// reload pushes.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 0, "", "", extra);
	}

	private static Intent opened(String extra) {
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, 0, "", "", extra);
		// Returns the next activity the application context started, or null if none. Each call
		// consumes one started intent, so every opened() call checks its own routing.
		return shadowOf(TestSupport.app()).getNextStartedActivity();
	}

	/** A new account of this test's own; returns its id. */
	private static int account(String username) throws Exception {
		// Takes the store's lock for the write, the same lock every other helper here takes, so a
		// write is never interleaved with another locked read or write.
		synchronized (store()) {
			// Credentials and alias follow the username. For example, "msg_invitee" logs in with
			// "msg_invitee123", and a push can address it as "alias_msg_invitee".
			return store().add("accounts", new JSONObject().put("username", username).put("password", username + "123")
					.put("nickname", username).put("phone", "").put("email", username + "@service.example")
					.put("alias", "alias_" + username).put("activated", true)).getInt("id");
		}
	}

	/** A new home of this test's own with one closed door; returns its id. */
	private static int home(String name) throws Exception {
		synchronized (store()) {
			int homeId = store().add("homes", new JSONObject().put("homeName", name).put("address", "测试路1号")).getInt("id");
			// One door per home, closed and not defended, with catchkey "catch-<homeId>". The
			// refresh test later opens it in the store.
			store().add("doors", new JSONObject().put("homeId", homeId).put("doorName", "大门").put("enabled", true)
					.put("catchkey", "catch-" + homeId).put("isOpen", false).put("isDefend", false));
			return homeId;
		}
	}

	/** An account's place in a home: the admin's (active) or an invited user's (not yet active). */
	private static JSONObject place(int accountId, int homeId, boolean admin, String authority) throws Exception {
		synchronized (store()) {
			// isActivate and isAdmin both follow admin, so an admin place is live at once and an
			// invited one waits for agreement. doorAuthority is the home's only door id as a
			// string. The returned record is the stored one, so later reads see what the app
			// changed.
			return store().add("userHomes", new JSONObject().put("accountId", accountId).put("homeId", homeId)
					.put("comment", "用户" + accountId).put("alias", "").put("isActivate", admin).put("isAdmin", admin)
					.put("enabled", true).put("authority", authority)
					.put("doorAuthority", String.valueOf(store().find("doors", "homeId", homeId).getInt("id"))));
		}
	}

	private static <T extends Activity> T tile(MainActivity main, int id, Class<T> screen) throws Exception {
		// Waits until the main menu grid lists a tile with this id, clicks it, and returns the
		// screen it opens. If two tiles share the id, the last position wins.
		final AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.main_menu);
		// A one-element array lets the polling lambda hand the position back. -1 means not found
		// yet, and the wait keeps polling until it is at least 0.
		final int[] position = {-1};
		TestSupport.await("tile " + id, () -> {
			for (int i = 0; i < grid.getCount(); i++) {
				if (((HomeAuthorityVo) grid.getItemAtPosition(i)).getId() == id) position[0] = i;
			}
			return position[0] >= 0;
		});
		grid.performItemClick(null, position[0], position[0]);
		return TestSupport.next(main, screen);
	}

	private static ListView list(Activity screen) {
		// The message screens hold their ListView as the first child of content_view, which is
		// where this looks.
		return (ListView) ((ViewGroup) screen.findViewById(R.id.content_view)).getChildAt(0);
	}

	@Test
	public void anInvitationIsKeptCountedAndAgreedTo() throws Exception {
		// An inactive place for a fresh invitee in a fresh home. The push below names that
		// account's alias and the place id, and it arrives before anyone logs in.
		JSONObject place = place(account("msg_invitee"), home("邀请之家"), false, "");
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 3101, "家庭邀请", "演示用户邀请您加入他的家",
				"{\"type\":10,\"alias\":\"alias_msg_invitee\",\"userHomeId\":" + place.getInt("id") + "}");

		MainActivity main = TestSupport.login("msg_invitee", "msg_invitee123", MainActivity.class);
		// With no active home, the main screen offers to bind one. Seeing that offer shows the
		// invitation alone grants nothing yet.
		TestSupport.await("no home before agreeing (the offer to bind one)", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The title badge counts the kept message, which was stored even though the push came
		// before login.
		assertEquals("1", ((TextView) main.findViewById(R.id.title_message)).getText().toString());
		TestSupport.click(main, R.id.title);
		MessageActivity messages = TestSupport.next(main, MessageActivity.class);
		final ListView rows = list(messages);
		TestSupport.await("the message", () -> rows.getChildCount() == 1);
		assertEquals("演示用户邀请您加入他的家", ((TextView) rows.getChildAt(0).findViewById(R.id.message_item_content)).getText().toString());

		// Tapping the row opens a dialog whose button1 agrees. Agreeing removes the message and
		// activates the stored place, as the next two checks show.
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button1).performClick();
		TestSupport.await("the message to go", () -> rows.getCount() == 0);
		assertTrue(place.getBoolean("isActivate"));
		// Going back to the main screen reloads it, and the invited home becomes the current one.
		TestSupport.click(main, R.id.left_button);
		TestSupport.await("the home, once agreed", () -> TestSupport.app().getUserHome().getHomeId() == place.getInt("homeId"));
	}

	@Test
	public void theDoorbellRingsUntilTheScreenGoesOffAndAcceptOpensTheDoor() throws Exception {
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		// Starts AppStatusService from the very intent the main screen sent after login, and runs
		// its start command. The finally block destroys it again.
		ServiceController<AppStatusService> status = Robolectric.buildService(AppStatusService.class,
				shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		// Gives ShadowMediaPlayer 500 ms of media for the ringtone resource. Without it the shadow
		// player has no data for that source and cannot play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse("android.resource://com.priridor.smarthome/" + R.raw.oldphone_mono)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		try {
			// A type 2 push with a door id and catchkey rings the phone, holds a wake lock and
			// shows a dialog carrying the alert text.
			push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 3102, "门铃", "前门有人按门铃",
					"{\"type\":2,\"alias\":\"alias_1\",\"doorId\":1,\"catchkey\":\"catch-door-1\"}");
			assertTrue(PhoneRingManager.getRingManager(main).isPlaying());
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			AlertDialog bell = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("前门有人按门铃", ((TextView) bell.findViewById(R.id.message)).getText().toString());

			// Screen-off stops the ringing, but the dialog stays open and can still be answered
			// below.
			TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			ShadowLooper.idleMainLooper();
			assertFalse(PhoneRingManager.getRingManager(main).isPlaying());

			// Accepting routes to OpenDoorActivity. The JSON field "catchkey" arrives as the
			// intent extra "catchKey".
			bell.findViewById(R.id.button1).performClick();
			Intent door = shadowOf(main).getNextStartedActivity();
			assertEquals(OpenDoorActivity.class.getName(), door.getComponent().getClassName());
			assertEquals(1, door.getIntExtra("doorId", 0));
			assertEquals("catch-door-1", door.getStringExtra("catchKey"));
		} finally {
			status.destroy();
		}
	}

	@Test
	public void refreshPushesReloadTheScreenThatIsOpen() throws Exception {
		int owner = account("msg_refresh");
		final int homeId = home("推送之家");
		// Authority "1,3,8" gives the owner tiles 1, 3 and 8, which open the access, alarm and
		// users screens below.
		place(owner, homeId, true, "1,3,8");
		// A second, not yet active place, so the users screen starts with one row.
		place(account("msg_refresh_user1"), homeId, false, "");
		MainActivity main = TestSupport.login("msg_refresh", "msg_refresh123", MainActivity.class);
		final Gallery homes = (Gallery) main.findViewById(R.id.main_homenames_name);
		TestSupport.await("the home", () -> TestSupport.app().getUserHome().getHomeId() == homeId);
		// A second home is written straight to the store. The gallery only shows 2 homes after the
		// type 11 refresh.
		place(owner, home("推送之家二"), true, "1");
		refresh("{\"type\":11}");
		TestSupport.await("the new home", () -> homes.getCount() == 2);

		final RoomAccessActivity access = tile(main, 1, RoomAccessActivity.class);
		final TextView state = (TextView) access.findViewById(R.id.room_access_status);
		TestSupport.await("the door state", () -> "关闭".equals(state.getText().toString()));
		int doorId;
		synchronized (store()) {
			// Opening the door only in the store changes nothing on screen. The type 15 push
			// naming that door makes the open access screen reload and show "打开".
			doorId = store().find("doors", "homeId", homeId).put("isOpen", true).getInt("id");
		}
		refresh("{\"type\":15,\"doorId\":" + doorId + "}");
		TestSupport.await("the door to show open", () -> "打开".equals(state.getText().toString()));

		final SecurityAlarmActivity alarm = tile(main, 3, SecurityAlarmActivity.class);
		TestSupport.await("disarmed", () -> ((CompoundButton) alarm.findViewById(R.id.disarm_radio)).isChecked());
		synchronized (store()) {
			// The same pattern for the alarm: stored type 1, then a type 12 push for the home,
			// flips the open alarm screen to armed.
			store().find("alarmStates", "homeId", homeId).put("type", 1);
		}
		refresh("{\"type\":12,\"homeId\":" + homeId + "}");
		TestSupport.await("armed", () -> ((CompoundButton) alarm.findViewById(R.id.fortification_radio)).isChecked());

		final ListView users = (ListView) tile(main, 8, PermissionActivity.class).findViewById(R.id.auth_listview);
		TestSupport.await("the user", () -> users.getCount() == 1);
		// A new invited place plus a type 13 push grows the open users list from 1 to 2.
		place(account("msg_refresh_user2"), homeId, false, "");
		refresh("{\"type\":13}");
		TestSupport.await("the new user", () -> users.getCount() == 2);
	}

	@Test
	public void aTappedNotificationOpensItsScreen() throws Exception {
		TestSupport.login("demo", "demo123", MainActivity.class);
		// Each type maps to one screen: 10 to the messages, 11 to the main screen, 13 to the users
		// screen and 3 to the door.
		Intent messages = opened("{\"type\":10}");
		assertEquals(MessageActivity.class.getName(), messages.getComponent().getClassName());
		// Builds the message screen from the routed intent.
		Robolectric.buildActivity(MessageActivity.class, messages).setup();

		assertEquals(MainActivity.class.getName(), opened("{\"type\":11}").getComponent().getClassName());
		assertEquals(PermissionActivity.class.getName(), opened("{\"type\":13}").getComponent().getClassName());
		// A type 3 push carries the door id and catchkey into the same extras a doorbell accept
		// uses.
		Intent door = opened("{\"type\":3,\"doorId\":2,\"catchkey\":\"catch-door-2\"}");
		assertEquals(OpenDoorActivity.class.getName(), door.getComponent().getClassName());
		assertEquals(2, door.getIntExtra("doorId", 0));
		assertEquals("catch-door-2", door.getStringExtra("catchKey"));
	}

	@Test
	public void tickingAMessageKindSavesIt() throws Exception {
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		// Tile 168 opens the message settings, whose list holds four kinds.
		MessageSettingActivity settings = tile(main, 168, MessageSettingActivity.class);
		final ListView rows = list(settings);
		TestSupport.await("the kinds", () -> rows.getChildCount() == 4);
		CheckBox alarm = null;
		// Finds the checkbox of the row named "门禁报警" among the laid-out rows.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if ("门禁报警".equals(((TextView) row.findViewById(R.id.message_setting_item_name)).getText().toString())) {
				alarm = (CheckBox) row.findViewById(R.id.message_setting_item_enabled);
			}
		}
		assertFalse(alarm.isChecked());
		alarm.performClick();
		// The confirming toast means the service has answered. The record for userHomeId 1 then
		// stores enabled as the number 1.
		TestSupport.await("the reply", () -> "已开启该消息".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, store().where("messageSettings", "userHomeId", 1).get(0).getInt("enabled"));
	}
}
