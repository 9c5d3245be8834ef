/*
 * Logs in as demo and walks the home screen: the tile grid built from the home's authority, the
 * gallery of home names, the unread-message badge, the title and gear buttons, and the back key's
 * exit dialog. Started screens are never run. Each click is checked by taking the next started
 * intent from Robolectric's record for the activity, and a click that starts nothing fails the
 * test there.
 */
package com.priridor.shome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.access.RoomAccessActivity;
import com.priridor.shome.activity.env.EnvMonitorActivity;
import com.priridor.shome.activity.history.HistoryActivity;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.message.MessageActivity;
import com.priridor.shome.activity.message.MessageSettingActivity;
import com.priridor.shome.activity.monitor.VideoMonitorActivity;
import com.priridor.shome.activity.permission.PermissionActivity;
import com.priridor.shome.activity.securityalarm.SecurityAlarmActivity;
import com.priridor.shome.activity.setting.SystemSettingActivity;
import com.priridor.shome.activity.smarthome.SmartHomeActivity;
import com.priridor.shome.db.jpush.JPushMessageDao;
import com.priridor.shome.entity.AccountHomePermission;
import com.priridor.shome.service.AppStatusService;
import com.priridor.smarthome.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	/**
	 * Takes the oldest started intent not yet checked, so each call uses up one start; with none
	 * pending, this throws NullPointerException.
	 */
	private static String started(MainActivity main) {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theHomesAuthorityGivesTheTilesAndEachOpensItsScreen() throws Exception {
		// Storing one push message before login gives the title badge the count of 1 asserted
		// below.
		JPushMessageDao.add(TestSupport.app(), 1, "alias_1", "门铃", "有人按门铃", "{}", 1, "2025-01-01 10:00:00");
		final MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		final GridView tiles = (GridView) main.findViewById(R.id.main_menu);
		// demo's home grants eight tiles; they fill in after login, hence the wait.
		TestSupport.await("the tiles", () -> tiles.getCount() == 8);
		Gallery homes = (Gallery) main.findViewById(R.id.main_homenames_name);
		assertEquals("我的家", ((AccountHomePermission) homes.getItemAtPosition(0)).getHomeName());
		assertEquals(1, TestSupport.app().getUserHome().getHomeId());

		Class<?>[] screens = {SmartHomeActivity.class, RoomAccessActivity.class, SecurityAlarmActivity.class,
				VideoMonitorActivity.class, EnvMonitorActivity.class, PermissionActivity.class, HistoryActivity.class,
				MessageSettingActivity.class};
		// Tile order must match the screens array; each click's intent is taken at once, so the
		// next pass reads its own.
		for (int i = 0; i < screens.length; i++) {
			tiles.performItemClick(null, i, i);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Only the fourth tile must carry the home id, and only the seventh must set
			// isDoorAuth to true.
			if (i == 3) assertEquals(1, intent.getIntExtra(MainActivity.EXTRA_HOME_ID, 0));
			if (i == 6) assertTrue(intent.getBooleanExtra("isDoorAuth", false));
		}

		assertEquals("1", ((TextView) main.findViewById(R.id.title_message)).getText().toString());
		TestSupport.click(main, R.id.title);
		assertEquals(MessageActivity.class.getName(), started(main));
		TestSupport.click(main, R.id.right_button_setting);
		assertEquals(SystemSettingActivity.class.getName(), started(main));

		// The back key goes straight to onKeyDown. Confirming the dialog's button1 must finish the
		// screen, log out and stop the status service.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.findViewById(R.id.button1).performClick();
		assertTrue(main.isFinishing());
		assertFalse(TestSupport.app().isLogin);
		assertEquals(AppStatusService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}
}
