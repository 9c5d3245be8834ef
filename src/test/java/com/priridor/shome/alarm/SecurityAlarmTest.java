/*
 * Robolectric tests drive the security alarm screens through their views against an in-process
 * service whose Store holds the demo home's data as JSON rows. Each test logs in as demo, opens
 * the alarm tile and clicks through screens and dialogs. It waits for the reply toasts, then
 * checks or changes Store rows while holding the store's lock. The helpers find list rows by their
 * visible text, fill the name and time-wheel dialogs, and hand a finished screen's result back to
 * the screen that started it. Each test sets home 1's alarm state itself through open(), so the
 * tests do not depend on their order.
 */
package com.priridor.shome.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.securityalarm.CustomModeAddActivity;
import com.priridor.shome.activity.securityalarm.ModeExaMineActivity;
import com.priridor.shome.activity.securityalarm.PeriodAddActivity;
import com.priridor.shome.activity.securityalarm.PeriodListActivity;
import com.priridor.shome.activity.securityalarm.SecurityAlarmActivity;
import com.priridor.shome.entity.HomeAuthorityVo;
import com.priridor.shome.widget.CustomLineAirLayout;
import com.priridor.shome.widget.wheel.WheelView;
import com.priridor.smarthome.R;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.service.Store;

/**
 * Every test runs on Robolectric's main looper, so clicks and list bindings happen synchronously,
 * while replies from the service are waited for through TestSupport.await.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityAlarmTest {

	@BeforeClass
	public static void startService() {
		// Called once before any test, so the service exists before the first login; store() calls
		// it again to reach its Store.
		TestSupport.service();
	}

	private static Store store() {
		// Each read or write of the store below holds this object's monitor, so the test's row
		// changes cannot interleave with other code that locks the same store.
		return TestSupport.service().store;
	}

	/** Puts the demo home in the alarm state (custom mode 1 in force for type 2) and opens the alarm screen from home tile 3. */
	private static SecurityAlarmActivity open(int type) throws Exception {
		synchronized (store()) {
			// The row is written before logging in, so the alarm screen loads the wanted state on
			// its first request; put returns the same JSONObject, which lets the two fields be
			// chained.
			store().find("alarmStates", "homeId", 1).put("type", type).put("fortifyId", 1);
		}
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		final GridView tiles = (GridView) main.findViewById(R.id.main_menu);
		// A one-element array, because the lambda can only capture effectively final locals but
		// must report the tile's position out of the polling loop.
		final int[] tile = {-1};
		TestSupport.await("the alarm tile", () -> {
			// The loop runs again on every poll until the adapter holds the tile whose
			// HomeAuthorityVo id is 3; before the tiles load, the count is zero and the tile stays
			// at -1.
			for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
				if (((HomeAuthorityVo) tiles.getAdapter().getItem(i)).getId() == 3) tile[0] = i;
			}
			return tile[0] >= 0;
		});
		// The click passes a null view, so only the position and id reach the grid's item click
		// listener.
		tiles.performItemClick(null, tile[0], tile[0]);
		final SecurityAlarmActivity alarm = TestSupport.next(main, SecurityAlarmActivity.class);
		// Maps the state to the radio the screen should check, e.g. open(2) waits for
		// my_mode_radio and open(5) would also pick it.
		final int radio = type == 0 ? R.id.disarm_radio : type == 1 ? R.id.fortification_radio : R.id.my_mode_radio;
		// In custom mode the method also waits until a mode row is laid out, so callers can look
		// up rows at once.
		TestSupport.await("the alarm state", () -> ((CompoundButton) alarm.findViewById(radio)).isChecked()
				&& (type != 2 || row(alarm, R.id.mode_manage_list, "离家模式") != null));
		return alarm;
	}

	/** The shown row of a list that has a text view with the text, or null. */
	private static View row(Activity activity, int list, String text) {
		// Only children that are currently laid out are searched, so a row scrolled out of view
		// gives null even if the adapter holds it.
		ListView rows = (ListView) activity.findViewById(list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// The bars around the wanted text make it match one whole text view: with text "A", a
			// row with texts "A" and "B" gives "||A||B|", which contains "|A|", while a row
			// showing "AB" does not.
			if (text(rows.getChildAt(i)).contains("|" + text + "|")) return rows.getChildAt(i);
		}
		return null;
	}

	/** The texts of a view and its children, each between bars. */
	private static String text(View view) {
		// Recurses through the tree: a TextView with "x" yields "|x|", a group yields "|" followed
		// by its children's strings, and any other view yields just "|".
		StringBuilder text = new StringBuilder("|");
		if (view instanceof TextView) text.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	private static void awaitToast(final String text) throws Exception {
		// The check compares only the most recent toast, and it is polled until that toast's text
		// equals the expected one or await gives up.
		TestSupport.await("the message " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Delivers what the finished screen set as its result to the screen that started it. */
	private static void returnTo(Activity caller, Activity finished) {
		// The caller only gets a result after the screen has called finish, which this assertion
		// requires.
		assertTrue(finished.isFinishing());
		// Robolectric does not deliver results between separately built activities itself, so the
		// original intent, result code and data are handed to the caller as onActivityResult would
		// receive them.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Names the mode through the name dialog. */
	private static void name(CustomModeAddActivity mode, String name) {
		// The click has to open the name dialog synchronously, since the latest dialog is taken
		// right after it.
		TestSupport.click(mode, R.id.mode_name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.common_modify_name)).setText(name);
		dialog.findViewById(R.id.dialog_ok_btn).performClick();
	}

	/** Turns the time wheels to start-end and confirms. */
	private static void times(PeriodAddActivity period, int startHour, int endHour, int endMins) {
		// The values are wheel indexes, not clock strings: times(period, 8, 18, 30) shows 08:00
		// and 18:30, as a later test asserts. The start-minute wheel is left as it opened.
		TestSupport.click(period, R.id.time_layout);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.starthour)).setCurrentItem(startHour);
		((WheelView) dialog.findViewById(R.id.endhour)).setCurrentItem(endHour);
		((WheelView) dialog.findViewById(R.id.endmins)).setCurrentItem(endMins);
		dialog.findViewById(R.id.button1).performClick();
	}

	private static String text(Activity activity, int id) {
		// Reads the current text of a TextView on the screen.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void armDisarmAndChooseACustomModeShowTheReplies() throws Exception {
		// Starting disarmed, the test arms and then disarms again, waiting for each reply toast
		// before the next click.
		final SecurityAlarmActivity alarm = open(0);
		TestSupport.click(alarm, R.id.fortification_radio);
		awaitToast("布防成功");
		TestSupport.click(alarm, R.id.disarm_radio);
		awaitToast("撤防成功");

		TestSupport.click(alarm, R.id.my_mode_radio);
		// Waits for at least two laid-out rows, because the second row is the one the test picks.
		TestSupport.await("the custom modes", () -> ((ListView) alarm.findViewById(R.id.mode_manage_list)).getChildCount() > 1);
		View second = ((ListView) alarm.findViewById(R.id.mode_manage_list)).getChildAt(1);
		final String name = ((TextView) second.findViewById(R.id.mode_name)).getText().toString();
		second.findViewById(1).performClick(); // the adapter gives each row's radio its position as id
		// The toast text ends with the name read from the clicked row, so the reply shows which
		// mode was put in force.
		awaitToast("已启用自定义模式：" + name);
		synchronized (store()) {
			// After enabling, home 1's state has type 2, and its fortifyId points at the mode row
			// with the clicked name.
			JSONObject state = store().find("alarmStates", "homeId", 1);
			assertEquals(2, state.getInt("type"));
			assertEquals(name, store().find("alarmModes", "id", state.getInt("fortifyId")).getString("name"));
		}
	}

	@Test
	public void createACustomModeWithDevicesAndAPeriod() throws Exception {
		// Opened in custom mode, so add_mode_btn is shown on the alarm screen.
		SecurityAlarmActivity alarm = open(2);
		TestSupport.click(alarm, R.id.add_mode_btn);
		final CustomModeAddActivity mode = TestSupport.next(alarm, CustomModeAddActivity.class);
		// The name dialog adds the mode at once, as the awaited toast shows; this happens before
		// any device or period is chosen.
		name(mode, "假日模式");
		awaitToast("添加成功");

		TestSupport.click(mode, R.id.device);
		// Waits for the device list to load, because checking a row before then would find null.
		TestSupport.await("the devices", () -> row(mode, R.id.device_list, "客厅红外") != null);
		row(mode, R.id.device_list, "前门").findViewById(R.id.device_checkbox).performClick();
		row(mode, R.id.device_list, "客厅红外").findViewById(R.id.device_checkbox).performClick();
		// The device field joins the checked device names with commas, in the order in which they
		// were checked.
		assertEquals("前门,客厅红外", ((CustomLineAirLayout) mode.findViewById(R.id.device)).getTextText());
		TestSupport.click(mode, R.id.device); // folds the devices

		TestSupport.click(mode, R.id.time_period);
		PeriodAddActivity period = TestSupport.next(mode, PeriodAddActivity.class);
		// End 08:00 before start 18:00 is refused with a toast, and the dialog values are not
		// shown.
		times(period, 18, 8, 0);
		assertEquals("结束时间必须晚于开始时间", ShadowToast.getTextOfLatestToast());
		times(period, 8, 18, 30);
		assertEquals("08:00", text(period, R.id.starttime));
		assertEquals("18:30", text(period, R.id.endtime));
		TestSupport.click(period, R.id.mode_repeat_image); // repeat off clears the days
		TestSupport.click(period, R.id.right_button);
		// Saving without any day is refused, and the screen stays open for more input.
		assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
		assertFalse(period.isFinishing());
		TestSupport.click(period, R.id.monday);
		TestSupport.click(period, R.id.friday);
		TestSupport.click(period, R.id.right_button);
		awaitToast("添加时间段成功");
		// The period screen has finished with its result, which is handed back so the mode screen
		// reloads its periods.
		returnTo(mode, period);
		TestSupport.await("the period", () -> row(mode, R.id.period_list, "08:00-18:30") != null);
		// The row's day text is compared in full, including its leading spaces, for Monday and
		// Friday.
		assertTrue(text(row(mode, R.id.period_list, "08:00-18:30")).contains("|  一  五|"));

		TestSupport.click(mode, R.id.right_button);
		awaitToast("保存成功");
		assertTrue(mode.isFinishing());
		synchronized (store()) {
			JSONObject saved = store().find("alarmModes", "name", "假日模式");
			// The two checked devices are stored in separate id lists, one for sensors and one for
			// doors, each holding "1" here.
			assertEquals("1", saved.getString("sensorIds"));
			assertEquals("1", saved.getString("doorIds"));
			List<JSONObject> times = store().where("alarmModeTimes", "fortifyId", saved.getInt("id"));
			assertEquals(1, times.size());
			// The days are saved as weekday numbers joined by commas: Monday and Friday give
			// "1,5".
			assertEquals("1,5", times.get(0).getString("week"));
		}
	}

	@Test
	public void editACustomModeRenamesItAndChangesAndDeletesPeriods() throws Exception {
		SecurityAlarmActivity alarm = open(2);
		ListView modes = (ListView) alarm.findViewById(R.id.mode_manage_list);
		// The position comes from the laid-out row, so the item click opens that mode; the id
		// argument is not used for the lookup.
		modes.performItemClick(null, modes.getPositionForView(row(alarm, R.id.mode_manage_list, "夜间模式")), 0);
		final CustomModeAddActivity mode = TestSupport.next(alarm, CustomModeAddActivity.class);
		TestSupport.await("the mode and its devices", () -> row(mode, R.id.device_list, "前门") != null);
		// An existing mode opens with its saved devices already checked and listed in the device
		// field.
		assertEquals("前门,卧室门磁", ((CustomLineAirLayout) mode.findViewById(R.id.device)).getTextText());
		TestSupport.click(mode, R.id.device); // folds the devices
		TestSupport.await("the periods", () -> row(mode, R.id.period_list, "22:00-23:59") != null);

		// Renaming an existing mode is sent at once, so its reply toast differs from the one for
		// adding.
		name(mode, "睡眠模式");
		awaitToast("修改成功");

		ListView periods = (ListView) mode.findViewById(R.id.period_list);
		// The period 00:00-06:30 is edited to 01:00-06:00; the period 22:00-23:59 is deleted
		// below.
		periods.performItemClick(null, periods.getPositionForView(row(mode, R.id.period_list, "00:00-06:30")), 0);
		PeriodAddActivity period = TestSupport.next(mode, PeriodAddActivity.class);
		times(period, 1, 6, 0);
		TestSupport.click(period, R.id.right_button);
		awaitToast("修改时间段成功");
		returnTo(mode, period);
		TestSupport.await("the changed period", () -> row(mode, R.id.period_list, "01:00-06:00") != null);

		row(mode, R.id.period_list, "22:00-23:59").findViewById(R.id.period_delete_btn).performClick();
		awaitToast("删除时间段成功");
		TestSupport.await("the period gone", () -> row(mode, R.id.period_list, "22:00-23:59") == null);
		synchronized (store()) {
			// Mode 2 now has the new name and a single time left, the one that starts at 01:00.
			assertEquals("睡眠模式", store().find("alarmModes", "id", 2).getString("name"));
			List<JSONObject> times = store().where("alarmModeTimes", "fortifyId", 2);
			assertEquals(1, times.size());
			assertEquals("01:00", times.get(0).getString("startTime"));
		}
	}

	@Test
	public void deleteACustomModeAfterConfirming() throws Exception {
		final SecurityAlarmActivity alarm = open(2);
		TestSupport.await("the mode", () -> row(alarm, R.id.mode_manage_list, "访客模式") != null);
		ListView modes = (ListView) alarm.findViewById(R.id.mode_manage_list);
		View guest = row(alarm, R.id.mode_manage_list, "访客模式");
		// The long-click listener is called directly, not through a touch, so this test covers
		// only the confirmation and delete path.
		modes.getOnItemLongClickListener().onItemLongClick(modes, guest, modes.getPositionForView(guest), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.box_ok_btn).performClick();
		awaitToast("删除成功");
		TestSupport.await("the row gone", () -> row(alarm, R.id.mode_manage_list, "访客模式") == null);
		synchronized (store()) {
			// Mode 3 is the one deleted, so no mode row with that id is left.
			assertNull(store().find("alarmModes", "id", 3));
		}
	}

	@Test
	public void longPressingACustomModeOffersEditOrDeleteWithoutOpeningIt() throws Exception {
		SecurityAlarmActivity alarm = open(2);
		ListView modes = (ListView) alarm.findViewById(R.id.mode_manage_list);
		// Lets the list lay out before the row's coordinates are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list is laid out
		View row = row(alarm, R.id.mode_manage_list, "离家模式");
		// The touch point lies 20 px inside the row's left edge, at its vertical middle, so it
		// falls inside the list.
		float x = row.getLeft() + 20, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		modes.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling past the tap timeout plus the long-press timeout, with 100 ms to spare, lets the
		// list's long-press check fire while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.box_ok_btn));
		// Lifting after the long press has fired must not also count as a tap.
		modes.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// No activity was started, so the release did not open the mode as a normal item click
		// would.
		assertNull(shadowOf(alarm).getNextStartedActivity());
	}

	@Test
	public void aRefusedCustomModeShowsTheModeInForceAgain() throws Exception {
		synchronized (store()) {
			// A mode is added that exists only while the list loads; it has no devices.
			store().add("alarmModes", new JSONObject().put("homeId", 1).put("name", "临时模式").put("sensorIds", "").put("doorIds", ""));
		}
		final SecurityAlarmActivity alarm = open(2);
		ListView modes = (ListView) alarm.findViewById(R.id.mode_manage_list);
		modes.setSelection(modes.getCount() - 1); // the added mode is last
		TestSupport.await("the mode", () -> row(alarm, R.id.mode_manage_list, "临时模式") != null);
		synchronized (store()) {
			store().remove("alarmModes", "name", "临时模式"); // gone meanwhile, so the service refuses it
		}
		// The radio is clicked after the row is gone from the store, so the service refuses to
		// enable it.
		radio(alarm, "临时模式").performClick();
		awaitToast("自定义模式不存在");
		TestSupport.await("the refused mode unchecked", () -> !radio(alarm, "临时模式").isChecked());
		// The list is scrolled back to the top, because row() only sees laid-out rows and the mode
		// in force is at the top.
		modes.setSelection(0);
		TestSupport.await("the mode in force checked again", () -> radio(alarm, "离家模式").isChecked());
	}

	/** The radio of the custom mode's row (the adapter gives it the row's position as id). */
	private static CompoundButton radio(Activity alarm, String name) {
		// The row's position in the list is also the id the adapter gave its radio, so the radio
		// is found by that number.
		View row = row(alarm, R.id.mode_manage_list, name);
		return (CompoundButton) row.findViewById(((ListView) alarm.findViewById(R.id.mode_manage_list)).getPositionForView(row));
	}

	@Test
	public void anUncheckedDeviceAndEditedDaysAreSaved() throws Exception {
		SecurityAlarmActivity alarm = open(2);
		ListView modes = (ListView) alarm.findViewById(R.id.mode_manage_list);
		modes.performItemClick(null, modes.getPositionForView(row(alarm, R.id.mode_manage_list, "离家模式")), 0);
		final CustomModeAddActivity mode = TestSupport.next(alarm, CustomModeAddActivity.class);
		TestSupport.await("the devices", () -> row(mode, R.id.device_list, "前门") != null);
		// Unchecks the front door, which was checked in this mode.
		row(mode, R.id.device_list, "前门").findViewById(R.id.device_checkbox).performClick();
		final ListView devices = (ListView) mode.findViewById(R.id.device_list);
		final View unchecked = row(mode, R.id.device_list, "前门");
		((BaseAdapter) devices.getAdapter()).notifyDataSetChanged(); // the rows are bound again, as on a scroll
		// Waits until the list has built a new view for that row, so the check below reads freshly
		// bound state.
		TestSupport.await("the rows bound again", () -> row(mode, R.id.device_list, "前门") != unchecked);
		// The unchecked state has to survive the rebind, meaning it is kept in the data and not
		// only in the old checkbox.
		assertFalse(((CompoundButton) row(mode, R.id.device_list, "前门").findViewById(R.id.device_checkbox)).isChecked());

		TestSupport.await("the periods", () -> row(mode, R.id.period_list, "08:00-18:00") != null);
		ListView periods = (ListView) mode.findViewById(R.id.period_list);
		periods.performItemClick(null, periods.getPositionForView(row(mode, R.id.period_list, "08:00-18:00")), 0);
		PeriodAddActivity period = TestSupport.next(mode, PeriodAddActivity.class);
		TestSupport.click(period, R.id.time_layout); // confirmed as the wheels open
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// Confirming the wheels unchanged gives 00:00-23:00, not the period's saved 08:00-18:00,
		// and this is what gets saved below.
		assertEquals("00:00-23:00", text(period, R.id.starttime) + "-" + text(period, R.id.endtime));
		TestSupport.click(period, R.id.monday); // Monday was chosen, so this leaves it out
		TestSupport.click(period, R.id.right_button);
		awaitToast("修改时间段成功");
		returnTo(mode, period);
		TestSupport.click(mode, R.id.right_button);
		awaitToast("保存成功");
		synchronized (store()) {
			// With the front door unchecked, only door id 2 remains in the mode's door list.
			assertEquals("2", store().find("alarmModes", "id", 1).getString("doorIds"));
			JSONObject saved = store().where("alarmModeTimes", "fortifyId", 1).get(0);
			// The saved time is the wheels' 00:00-23:00 with Monday dropped from its days, leaving
			// "2,3,4,5".
			assertEquals("00:00-23:00 2,3,4,5", saved.getString("startTime") + "-" + saved.getString("endTime") + " " + saved.getString("week"));
		}
	}

	@Test
	public void theSamplePeriodScreensShowTheirPeriods() throws Exception {
		// These screens are built directly, without logging in, and show their periods on their
		// own.
		final ModeExaMineActivity examine = Robolectric.buildActivity(ModeExaMineActivity.class).setup().get();
		TestSupport.await("the periods", () -> row(examine, R.id.timing_period_list, "00:00-18:00") != null);
		final PeriodListActivity list = Robolectric.buildActivity(PeriodListActivity.class).setup().get();
		TestSupport.await("the periods", () -> row(list, R.id.period_list, "00:00-18:00") != null);
	}
}
