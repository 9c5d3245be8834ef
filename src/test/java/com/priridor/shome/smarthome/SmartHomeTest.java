/*
 * Covers the smart-home device list and the add-device flow. That is grouping by type, the
 * first-run notice for a home without devices, pull-to-refresh syncing from the gateway,
 * long-press rename or delete, adding a device through linked category, brand and model lists, and
 * the controller settings screen. State is seeded and read in the service's store. Setting a
 * record's "online" flag to false makes the next request fail, so a test can check the screen
 * keeps its earlier state. The dialog helpers act on the latest dialog, so each must follow the
 * action that opened it.
 */
package com.priridor.shome.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.smarthome.DeviceActivity;
import com.priridor.shome.activity.smarthome.DeviceControllerActivity;
import com.priridor.shome.activity.smarthome.SmartHomeActivity;
import com.priridor.shome.entity.AccountHomePermission;
import com.priridor.smarthome.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.service.Store;

@RunWith(RobolectricTestRunner.class)
public class SmartHomeTest {

	@BeforeClass
	public static void startService() {
		// Runs once before any test, so store() below reads records that are in place.
		TestSupport.service();
	}

	private static Store store() {
		return TestSupport.service().store;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		// The same lookup as the activity overload, for views inside a dialog.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Types a name into the open rename dialog and confirms it. */
	private static void rename(String name) {
		// The same name dialog serves the device, the add screen's new name and the controller
		// note.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.common_modify_name)).setText(name);
		dialog.findViewById(R.id.dialog_ok_btn).performClick();
	}

	/** Opens a list of the add screen and picks the row at the position. */
	private static void pick(Activity add, int switchId, int listId, int position) {
		((CheckBox) add.findViewById(switchId)).setChecked(true);
		((ListView) add.findViewById(listId)).performItemClick(null, position, position);
	}

	@Test
	public void theHomesDevicesShowByTypeAndAnEmptyHomeShowsTheFirstRunNotice() throws Exception {
		SmartHomeActivity home = SmartHomes.open();
		ExpandableListAdapter groups = SmartHomes.list(home).getExpandableListAdapter();
		// The demo home fills 8 type groups. find() returns the device's group and child
		// positions, or null when the device is absent.
		assertEquals(8, groups.getGroupCount());
		int[] curtain = SmartHomes.find(home, "客厅窗帘");
		assertEquals("窗帘", ((SmartHomeActivity.DeviceType) groups.getGroup(curtain[0])).getTypeName());
		assertNotNull(SmartHomes.find(home, "客厅空调"));
		// A home with devices shows no first-run notice.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A new home with a gateway record but no devices. It becomes the current home, and a new
		// SmartHomeActivity for it shows the first-run notice.
		JSONObject empty = store().add("homes", new JSONObject().put("homeName", "新家").put("address", "")
				.put("smartHome", new JSONObject().put("id", 9001).put("name", "新主机")));
		TestSupport.app().setUserHome(new AccountHomePermission(0, "新家", "", empty.getInt("id"), "", true, true, true,
				"0", "", true, false, false));
		Robolectric.buildActivity(SmartHomeActivity.class).setup();
		TestSupport.await("the first-run notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.smart_home_first_run_notes), text(notice, R.id.message));
	}

	/** Pulls the list down past its header and lets go. */
	private static void pull(ListView list) {
		// Down at y 10, a move to y 800 and up there, 10 ms apart: a 790 px drag down that
		// releases the pull.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 800, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 800, 0));
	}

	@Test
	public void pullingTheListDownSyncsTheGatewaysNewDevicesAgainAfterAFailedSync() throws Exception {
		final SmartHomeActivity home = SmartHomes.open();
		assertNull(SmartHomes.find(home, "阳台灯"));
		ListView list = SmartHomes.list(home);
		// Home 1's gateway record. Offline, the pull is refused with "主机不在线". Online again, a
		// second pull brings in 阳台灯 and shows the sync toast's own view.
		JSONObject gateway = store().find("homes", "id", 1).getJSONObject("smartHome");
		gateway.put("online", false);
		pull(list);
		TestSupport.await("the refusal", () -> "主机不在线".equals(ShadowToast.getTextOfLatestToast()));
		gateway.remove("online");
		pull(list);
		TestSupport.await("the synced device", () -> SmartHomes.find(home, "阳台灯") != null);
		assertEquals(home.getString(R.string.shome_sync_success),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.new_data_toast_message)).getText().toString());
	}

	@Test
	public void longPressRenamesADeviceOrDeletesOneWhoseTypeAllowsIt() throws Exception {
		final SmartHomeActivity home = SmartHomes.open();
		SmartHomes.longPress(home, "书房灯");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Idling lets the dialog lay out first. The OK button's height must then hold its text
		// layout plus top and bottom padding, so the label is not cut off.
		ShadowLooper.idleMainLooper();
		TextView ok = (TextView) dialog.findViewById(R.id.dialog_ok_btn);
		assertTrue(ok.getHeight() >= ok.getLayout().getHeight() + ok.getCompoundPaddingTop() + ok.getCompoundPaddingBottom());
		// Cancel closes the dialog with nothing changed, and a second long press opens it again.
		dialog.findViewById(R.id.dialog_cancel_btn).performClick();
		assertFalse(dialog.isShowing());
		SmartHomes.longPress(home, "书房灯");
		rename("阅读灯");
		TestSupport.await("the renamed device", () -> SmartHomes.find(home, "阅读灯") != null);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertNull(SmartHomes.find(home, "书房灯"));

		// 卧室电视 gets a delete confirmation, not a rename. Confirming removes it from the list and
		// from the store.
		SmartHomes.longPress(home, "卧室电视");
		ShadowDialog.getLatestDialog().findViewById(R.id.box_ok_btn).performClick();
		TestSupport.await("the device gone", () -> SmartHomes.find(home, "卧室电视") == null);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(store().find("shomeDevices", "name", "卧室电视"));
	}

	@Test
	public void aNewDeviceNeedsANameThenJoinsTheList() throws Exception {
		final SmartHomeActivity home = SmartHomes.open();
		TestSupport.click(home, R.id.right_button);
		final DeviceActivity add = TestSupport.next(home, DeviceActivity.class);
		// The catalogue has loaded once a model name shows. The defaults are the 客厅控制器 controller
		// and the 电视 category.
		TestSupport.await("the catalogue", () -> !text(add, R.id.shome_device_series_name).isEmpty());
		assertEquals("客厅控制器", text(add, R.id.shome_device_controller_name));
		assertEquals("电视", text(add, R.id.shome_device_category_name));

		// Saving before a name is given is refused with a toast.
		TestSupport.click(add, R.id.right_button);
		assertEquals(add.getString(R.string.shome_device_name_not_empty), ShadowToast.getTextOfLatestToast());

		// second model, then second brand (one model), then a type with one brand: each new list
		// starts from a position it has
		pick(add, R.id.shome_device_series_switch, R.id.shome_device_series_listview, 1);
		pick(add, R.id.shome_device_brand_switch, R.id.shome_device_brand_listview, 1);
		// Brand 1 has one model, 55G20, so the model list resets to it.
		TestSupport.await("创维's model", () -> text(add, R.id.shome_device_series_name).equals("55G20"));
		pick(add, R.id.shome_device_category_switch, R.id.shome_device_category_listview, 1);
		// Category 1 has one brand, 华为.
		TestSupport.await("机顶盒's brand", () -> text(add, R.id.shome_device_brand_name).equals("华为"));
		pick(add, R.id.shome_device_category_switch, R.id.shome_device_category_listview, 2);
		// Category 2 shows as 灯光, with brand 普瑞智能 and model 单路开关, and the device is later stored
		// with type 1.
		TestSupport.await("the light switches", () -> text(add, R.id.shome_device_series_name).equals("单路开关"));
		assertEquals("灯光", text(add, R.id.shome_device_category_name));
		assertEquals("普瑞智能", text(add, R.id.shome_device_brand_name));
		TestSupport.click(add, R.id.shome_device_name_modify);
		rename("走廊灯");
		assertEquals("走廊灯", text(add, R.id.shome_device_name));

		TestSupport.click(add, R.id.right_button);
		TestSupport.await("the save", add::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// Returns to the list screen so it reloads and shows the new device.
		SmartHomes.returnTo(home, add);
		TestSupport.await("the new device", () -> SmartHomes.find(home, "走廊灯") != null);
		assertEquals(1, store().find("shomeDevices", "name", "走廊灯").getInt("type"));
	}

	@Test
	public void controllerSettingsSwitchTestRenameAndGoBackToTheAddScreen() throws Exception {
		SmartHomeActivity home = SmartHomes.open();
		TestSupport.click(home, R.id.right_button);
		final DeviceActivity add = TestSupport.next(home, DeviceActivity.class);
		TestSupport.await("the controllers", () -> !text(add, R.id.shome_device_controller_name).isEmpty());
		TestSupport.click(add, R.id.shome_device_controller_setting);
		final DeviceControllerActivity settings = TestSupport.next(add, DeviceControllerActivity.class);
		final CheckBox power = (CheckBox) settings.findViewById(R.id.shome_device_controller_switch_checkbox);
		// The switch enables once the controller's state has loaded. Controller 1 is on, numbered
		// CTL-0001.
		TestSupport.await("the controller's state", power::isEnabled);
		assertTrue(power.isChecked());
		assertEquals("CTL-0001", text(settings, R.id.shome_device_controller_no));
		JSONObject controller = store().find("shomeControllers", "id", 1);

		// the other controller, switched off and then unplugged: the switch shows its state and
		// keeps it when the switching fails
		ListView rows = (ListView) settings.findViewById(R.id.shome_device_controller_listview);
		// The second controller is off. Offline, a switch attempt is refused with "控制器不在线" and the
		// box stays unchecked. Row 0 then brings back the first controller, which is on.
		rows.performItemClick(null, 1, 1);
		TestSupport.await("the second controller's state", () -> !power.isChecked());
		JSONObject other = store().find("shomeControllers", "id", 2);
		other.put("online", false);
		power.performClick();
		TestSupport.await("the refusal", () -> "控制器不在线".equals(ShadowToast.getTextOfLatestToast()));
		other.remove("online");
		assertFalse(power.isChecked());
		rows.performItemClick(null, 0, 0);
		TestSupport.await("the first controller's state", power::isChecked);

		// The test button bumps the stored "tests" count by one and shows a dialog, which is then
		// dismissed.
		final int tests = controller.optInt("tests");
		TestSupport.click(settings, R.id.right_button);
		TestSupport.await("the test", () -> controller.optInt("tests") == tests + 1);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Switching off shows "控制器已关闭" and stores status 0.
		power.performClick();
		TestSupport.await("the switch", () -> "控制器已关闭".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, controller.getInt("status"));

		// The note rename changes both the screen and the stored name.
		TestSupport.click(settings, R.id.shome_device_controller_note_modify);
		rename("餐厅控制器");
		TestSupport.await("the new name", () -> text(settings, R.id.shome_device_controller_note).equals("餐厅控制器"));
		assertEquals("餐厅控制器", controller.getString("name"));

		TestSupport.click(settings, R.id.left_button);
		// Back on the add screen, the controller shows its new name.
		SmartHomes.returnTo(add, settings);
		assertEquals("餐厅控制器", text(add, R.id.shome_device_controller_name));
	}
}
