/*
 * Robolectric tests drive the door access screens against an in-process service: door states and
 * arming, fortify time lists, electronic keys, and the door video with opening. tile() logs in as
 * demo and opens a home-screen tile by its authority id; frontDoor() waits until both doors are
 * shown. To make the service answer differently, tests change JSON rows from its Store directly,
 * such as a door's isOpen or homeId. They rely on the service reading those same objects, and they
 * put the values back in finally blocks so that later tests see the demo data again.
 */
package com.priridor.shome.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.access.FortifyTimeActivity;
import com.priridor.shome.activity.access.RoomAccessActivity;
import com.priridor.shome.activity.access.RoomAccessFortifyManageActivity;
import com.priridor.shome.activity.electrickey.EkeyActivity;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.monitor.OpenDoorActivity;
import com.priridor.shome.entity.HomeAuthorityVo;
import com.priridor.shome.widget.wheel.WheelView;
import com.priridor.smarthome.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.service.Store;

@RunWith(RobolectricTestRunner.class)
public class DoorTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	/** Logs in as demo and opens a tile of the home screen. */
	private static <T extends Activity> T tile(final int id, Class<T> type) throws Exception {
		// Each call logs in again and returns the activity the clicked tile starts, as
		// TestSupport.next finds it.
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		final GridView menu = (GridView) main.findViewById(R.id.main_menu);
		// The position is looked up again after the wait, because it is unknown until the tiles
		// have loaded.
		TestSupport.await("the home's tiles", () -> position(menu, id) >= 0);
		menu.performItemClick(null, position(menu, id), 0);
		return TestSupport.next(main, type);
	}

	private static int position(GridView menu, int id) {
		// The adapter can still be null before the tiles load; in that case the method returns -1,
		// and await keeps polling.
		for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
			if (((HomeAuthorityVo) menu.getAdapter().getItem(i)).getId() == id) return i;
		}
		return -1;
	}

	@Test
	public void doorsShowTheirStateAndArmingIsSentAndRevertedWhenRefused() throws Exception {
		// The front door's row is changed in place: opening it here makes the service refuse
		// arming, and the service's arming later shows up in this same object.
		JSONObject front = TestSupport.service().store.find("doors", "id", 1);
		front.put("isOpen", true);
		try {
			RoomAccessActivity access = tile(1, RoomAccessActivity.class);
			final RadioGroup doors = (RadioGroup) access.findViewById(R.id.room_access_radioGroup);
			final TextView status = (TextView) access.findViewById(R.id.room_access_status);
			final CheckBox arm = (CheckBox) access.findViewById(R.id.room_access_fortify_switch);
			TestSupport.await("the front door's state", () -> "打开".equals(status.getText().toString()));
			// Two doors are listed, and the front door comes first and is selected at start.
			assertEquals(2, doors.getChildCount());
			assertEquals("前门", ((RadioButton) doors.getChildAt(0)).getText().toString());
			assertFalse(arm.isChecked());

			// an open door cannot be armed: the switch goes back
			arm.performClick();
			TestSupport.await("the refusal", () -> "门未关闭，不能设防".equals(ShadowToast.getTextOfLatestToast()) && !arm.isChecked());

			((RadioButton) doors.getChildAt(1)).setChecked(true);
			TestSupport.await("the back door's state", () -> "关闭".equals(status.getText().toString()) && arm.isChecked());

			// The door is closed before it is selected again, so the reload shows it closed and
			// unarmed, and arming then succeeds.
			front.put("isOpen", false);
			((RadioButton) doors.getChildAt(0)).setChecked(true);
			TestSupport.await("the closed front door", () -> "关闭".equals(status.getText().toString()) && !arm.isChecked());
			arm.performClick();
			TestSupport.await("arming", () -> "设防成功".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(front.getBoolean("isDefend"));
		} finally {
			// Restores the front door even when an assertion fails, because other tests arm it or
			// expect it closed.
			front.put("isOpen", false).put("isDefend", false);
		}
	}

	/** The door screen with the front door (door 1) chosen. */
	private static RoomAccessActivity frontDoor() throws Exception {
		RoomAccessActivity access = tile(1, RoomAccessActivity.class);
		// Waits for both doors, which means the first door, the front door, is the one selected.
		final RadioGroup doors = (RadioGroup) access.findViewById(R.id.room_access_radioGroup);
		TestSupport.await("the doors", () -> doors.getChildCount() == 2);
		return access;
	}

	/** The text of a view in row `position` of a list (its adapter's own row). */
	private static String rowText(ListView list, int position, int id) {
		// A null convertView makes the adapter build a fresh row, so any position can be read even
		// when the list has not laid it out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Brings up the fortify time editor the manage screen started, edits it and returns its result there. */
	private static void edit(RoomAccessFortifyManageActivity manage, int[] days, int startHour, int endHour) throws Exception {
		// This takes the intent that the manage screen started for a result and consumes it, so
		// each call needs exactly one pending start.
		ShadowActivity.IntentForResult started = shadowOf(manage).getNextStartedActivityForResult();
		FortifyTimeActivity editor = Robolectric.buildActivity(FortifyTimeActivity.class, started.intent).setup().get();
		int[] pickers = {R.id.week_picker_monday, R.id.week_picker_tuesday, R.id.week_picker_wednesday, R.id.week_picker_thursday,
				R.id.week_picker_friday, R.id.week_picker_saturday, R.id.week_picker_sunday};
		// The days are weekday numbers from 1 for Monday to 7 for Sunday and must be sorted for
		// binarySearch: {6, 7} ticks Saturday and Sunday.
		for (int i = 0; i < 7; i++) {
			((CheckBox) editor.findViewById(pickers[i])).setChecked(Arrays.binarySearch(days, i + 1) >= 0);
		}
		// The minute wheels are indexes too: hours 9 and 10 with end minute 30 give 09:00-10:30,
		// as the test asserts.
		TestSupport.click(editor, R.id.fortify_time_start_time);
		Dialog wheels = ShadowDialog.getLatestDialog();
		((WheelView) wheels.findViewById(R.id.starthour)).setCurrentItem(startHour);
		((WheelView) wheels.findViewById(R.id.startmins)).setCurrentItem(0);
		((WheelView) wheels.findViewById(R.id.endhour)).setCurrentItem(endHour);
		((WheelView) wheels.findViewById(R.id.endmins)).setCurrentItem(30);
		wheels.findViewById(R.id.button1).performClick();
		TestSupport.click(editor, R.id.right_button);
		// The editor's result is delivered with the original request code, so the manage screen
		// tells an add from an edit as it would at run time.
		shadowOf(manage).callOnActivityResult(started.requestCode, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void fortifyTimesAreAddedEditedAndRemoved() throws Exception {
		Store store = TestSupport.service().store;
		RoomAccessActivity access = frontDoor();
		TestSupport.click(access, R.id.room_access_fortify);
		RoomAccessFortifyManageActivity manage = TestSupport.next(access, RoomAccessFortifyManageActivity.class);
		final ListView list = (ListView) manage.findViewById(R.id.room_access_fortify_manage_listview);
		// The front door starts with one time, weekdays from 08:30 to 17:30.
		TestSupport.await("the door's times", () -> list.getAdapter().getCount() == 1);
		assertEquals("周一 周二 周三 周四 周五 ", rowText(list, 0, R.id.fortify_time_list_item_week));
		assertEquals("08:30-17:30", rowText(list, 0, R.id.fortify_time_list_item_time));

		// a time without weekdays is refused; one for the weekend is added, edited before it is sent and saved on finish
		TestSupport.click(manage, R.id.room_access_fortify_manage_add);
		// An edit with no day ticked is refused, so the list still holds one row.
		edit(manage, new int[0], 9, 10);
		assertEquals(1, list.getAdapter().getCount());
		TestSupport.click(manage, R.id.room_access_fortify_manage_add);
		edit(manage, new int[] {6}, 9, 10);
		// Row 1 is the time just added and not yet sent; editing it changes the pending add and
		// does not create a second one.
		list.performItemClick(null, 1, 1);
		edit(manage, new int[] {6, 7}, 9, 10);
		assertEquals("09:00-10:30", rowText(list, 1, R.id.fortify_time_list_item_time));
		TestSupport.click(manage, R.id.right_button);
		final RoomAccessFortifyManageActivity saved = manage;
		// Saving sends the pending add and finishes the screen, so the store then holds a row with
		// days "6,7" and end time 10:30.
		TestSupport.await("the save", () -> saved.isFinishing());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		final JSONObject added = store.find("doorFortifyTimes", "week", "6,7");
		assertEquals("10:30", added.getString("endTime"));

		// the editor opens with the row's days; the change is sent on finish
		TestSupport.click(access, R.id.room_access_fortify);
		manage = TestSupport.next(access, RoomAccessFortifyManageActivity.class);
		final ListView again = (ListView) manage.findViewById(R.id.room_access_fortify_manage_listview);
		TestSupport.await("the door's times", () -> again.getAdapter().getCount() == 2);
		again.performItemClick(null, 1, 1);
		// peek leaves the started intent pending, so edit() below can still take it, while the
		// test checks that Saturday (6) came first in the days passed to the editor.
		ShadowActivity.IntentForResult started = shadowOf(manage).peekNextStartedActivityForResult();
		assertEquals(6, started.intent.getIntArrayExtra(FortifyTimeActivity.WEEK_KEY)[0]);
		edit(manage, new int[] {7}, 20, 22);
		// a refused update keeps the screen open; finishing again saves it
		added.put("doorId", 2);
		TestSupport.click(manage, R.id.right_button);
		TestSupport.await("the refusal", () -> "设防时间不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(manage.isFinishing());
		added.put("doorId", 1);
		TestSupport.click(manage, R.id.right_button);
		final RoomAccessFortifyManageActivity updated = manage;
		TestSupport.await("the update", () -> updated.isFinishing());
		// After the second save, the stored row carries the edited days and start time.
		assertEquals("7", added.getString("week"));
		assertEquals("20:00", added.getString("startTime"));

		// removing a row asks the stand-in to delete it
		TestSupport.click(access, R.id.room_access_fortify);
		manage = TestSupport.next(access, RoomAccessFortifyManageActivity.class);
		final ListView last = (ListView) manage.findViewById(R.id.room_access_fortify_manage_listview);
		TestSupport.await("the door's times", () -> last.getAdapter().getCount() == 2);
		// The remove button on a freshly built row view acts on row 1, the time added earlier.
		last.getAdapter().getView(1, null, last).findViewById(R.id.fortify_time_list_item_remove).performClick();
		TestSupport.await("the removal", () -> last.getAdapter().getCount() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The stored row with that id is gone after the removal.
		assertNull(store.find("doorFortifyTimes", "id", added.getInt("id")));
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		// Touches are fed straight to onTouchEvent, 10 ms apart: press at the top, drag 800 px
		// down, release there.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 800, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 800, 0));
	}

	@Test
	public void electronicKeysAreAddedRenamedSwitchedRefreshedAndDeleted() throws Exception {
		Store store = TestSupport.service().store;
		RoomAccessActivity access = frontDoor();
		TestSupport.click(access, R.id.room_access_electric_key);
		EkeyActivity keys = TestSupport.next(access, EkeyActivity.class);
		final ListView list = (ListView) keys.findViewById(R.id.electric_key_listview);
		// row 0 is the pull-to-refresh header, so key i is row i + 1
		TestSupport.await("the door's keys", () -> list.getAdapter().getCount() == 3);
		// Key 0 is in row 1, after the header row.
		assertEquals("爸爸的钥匙", rowText(list, 1, R.id.electric_key_item_text));

		TestSupport.click(keys, R.id.right_button);
		Dialog add = ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.ekey_add_name)).setText("奶奶的钥匙");
		((TextView) add.findViewById(R.id.ekey_add_code)).setText("100003");
		((TextView) add.findViewById(R.id.ekey_add_confirm_code)).setText("100004");
		add.findViewById(R.id.dialog_ok_btn).performClick();
		// Codes that differ are refused; the same dialog stays open and is filled again below.
		assertEquals("两次输入的钥匙编码不一致", ShadowToast.getTextOfLatestToast());
		((TextView) add.findViewById(R.id.ekey_add_confirm_code)).setText("100003");
		add.findViewById(R.id.dialog_ok_btn).performClick();
		// One more key gives four rows with the header.
		TestSupport.await("the new key", () -> list.getAdapter().getCount() == 4);
		final JSONObject added = store.find("doorKeys", "code", "100003");
		assertEquals("奶奶的钥匙", added.getString("name"));

		// a row drawn again for another key acts on the key it now shows
		View row = list.getAdapter().getView(3, list.getAdapter().getView(1, null, list), list);
		row.findViewById(R.id.electric_key_item_text).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		((TextView) rename.findViewById(R.id.common_modify_name)).setText("姥姥的钥匙");
		rename.findViewById(R.id.dialog_ok_btn).performClick();
		TestSupport.await("the rename", () -> "姥姥的钥匙".equals(added.getString("name")));
		row.findViewById(R.id.electric_key_item_switch).performClick();
		// The switch enables the added key in the store, and the reply toast confirms it.
		TestSupport.await("the switch", () -> added.getBoolean("enabled") && "已启用".equals(ShadowToast.getTextOfLatestToast()));

		// a key added elsewhere comes in on a pull
		store.add("doorKeys", new JSONObject().put("doorId", 1).put("name", "保姆的钥匙").put("code", "100009").put("enabled", true));
		try {
			pull(list);
			TestSupport.await("the refresh", () -> list.getAdapter().getCount() == 5);
			// The refresh toast uses a custom view, so its message is read from that view's text
			// field.
			assertEquals("新增1条数据", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.new_data_toast_message)).getText().toString());
		} finally {
			store.remove("doorKeys", "code", "100009");
		}
		// a refused pull closes its indicator too
		JSONObject front = store.find("doors", "id", 1);
		// With homeId 0 the front door no longer belongs to home 1, so the refresh request is
		// refused.
		front.put("homeId", 0);
		try {
			pull(list);
			final View progress = list.getAdapter().getView(0, null, list).findViewById(R.id.head_progressBar);
			// The header's progress bar shows while the request runs, and the refusal has to hide
			// it again.
			assertEquals(View.VISIBLE, progress.getVisibility());
			TestSupport.await("the refusal", () -> "门禁不存在".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.GONE, progress.getVisibility());
		} finally {
			front.put("homeId", 1);
		}

		// Deletes row 3, the added key, after confirming the alert dialog's positive button.
		list.getAdapter().getView(3, null, list).findViewById(R.id.electric_key_item_delbtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await("the removal", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(store.find("doorKeys", "id", added.getInt("id")));
	}

	@Test
	public void doorVideoShowsFrameAfterFrameAndTheDoorOpens() throws Exception {
		RoomAccessActivity access = frontDoor();
		TestSupport.click(access, R.id.room_access_opendoor);
		// The video screen is built from the intent the door screen started, so it gets the door
		// chosen there.
		ActivityController<OpenDoorActivity> controller = Robolectric.buildActivity(OpenDoorActivity.class,
				shadowOf(access).getNextStartedActivity()).setup();
		try {
			OpenDoorActivity door = controller.get();
			final ImageView video = (ImageView) door.findViewById(R.id.open_door_videoview);
			TestSupport.await("a frame", () -> video.getDrawable() instanceof BitmapDrawable);
			final Drawable first = video.getDrawable();
			// A new drawable object shows that a later frame has replaced the first one.
			TestSupport.await("the next frame", () -> video.getDrawable() != first);
			assertEquals(View.GONE, door.findViewById(R.id.open_door_loading).getVisibility());
			// frames keep coming, so the 5 s watchdog finds one and starts no second chain of requests
			final long end = System.currentTimeMillis() + 5500;
			TestSupport.await("the watchdog's first look", () -> System.currentTimeMillis() > end);
			// No log line under the screen's tag means the check found a frame and started nothing
			// more.
			assertTrue(ShadowLog.getLogsForTag("OpenDoorActivity").isEmpty());
			// a frame that is no picture leaves the last one on screen, and the stream goes on
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			Store store = TestSupport.service().store;
			JSONObject front = store.find("doors", "id", 1);
			final View loading = door.findViewById(R.id.open_door_loading);
			// The service sends broken frames until the flag is cleared in the finally block,
			// which runs even if the wait fails.
			front.put("frameBroken", true);
			try {
				TestSupport.await("a broken frame", () -> loading.getVisibility() == View.VISIBLE);
			} finally {
				front.put("frameBroken", false);
			}
			// The bitmap still shown was not recycled when the broken frame arrived.
			assertFalse(((BitmapDrawable) video.getDrawable()).getBitmap().isRecycled());
			TestSupport.await("the stream again", () -> loading.getVisibility() == View.GONE);

			TestSupport.click(door, R.id.open_door_button);
			// Confirms the opening in the alert dialog.
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button1).performClick();
			TestSupport.await("the door to open", () -> "开门成功".equals(ShadowToast.getTextOfLatestToast()));
			// the stand-in's record of this opening stays out of the history tests' lists
			List<JSONObject> opens = store.where("history", "kind", "open");
			// The newest opening record is the one this test made, and it is removed.
			store.remove("history", "id", opens.get(opens.size() - 1).getInt("id"));
		} finally {
			// Tears the video screen down even when an assertion fails.
			controller.pause().stop().destroy();
		}
	}
}
