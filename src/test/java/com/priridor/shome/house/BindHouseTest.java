/*
 * Runs one long scenario on BindHouseActivity for a house the account administers. It renames the
 * house and changes its address, binds doors with a wrong and then a right activation code, and
 * renames and unbinds doors through reused rows. It then binds, renames and removes the smart-home
 * unit, and binds and unbinds the property service. Each step waits for a toast, a view's
 * visibility, the door list as a string or the store's home row, since replies arrive off the test
 * thread.
 */
package com.priridor.shome.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.setting.house.BindHouseActivity;
import com.priridor.shome.activity.setting.house.MyHouseActivity;
import com.priridor.smarthome.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.service.Store;

@RunWith(RobolectricTestRunner.class)
public class BindHouseTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	private static String text(BindHouseActivity bind, int id) {
		return ((TextView) bind.findViewById(id)).getText().toString();
	}

	private static int visibility(BindHouseActivity bind, int id) {
		return bind.findViewById(id).getVisibility();
	}

	/** The door rows as the list's adapter draws them (null while a reply refills the list). */
	private static String doors(BindHouseActivity bind) {
		ListView list = (ListView) bind.findViewById(R.id.house_bind_door_listview);
		// Each name is followed by ';', so two doors give "大门;侧门;" and no doors give "", which
		// keeps an empty list distinct from the null of a refill in progress.
		StringBuilder names = new StringBuilder();
		try {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				names.append(((TextView) door(bind, i).findViewById(R.id.house_bind_door_item_name)).getText()).append(';');
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		return names.toString();
	}

	private static View door(BindHouseActivity bind, int position) {
		ListView list = (ListView) bind.findViewById(R.id.house_bind_door_listview);
		// A null convertView makes the adapter inflate a fresh row, so the result reflects only
		// the given position.
		return list.getAdapter().getView(position, null, list);
	}

	private static String stored(int homeId, String key) {
		Store store = TestSupport.service().store;
		synchronized (store) {
			// Reads the home row by id under the store's lock; optString returns rather than
			// throws when the key is absent.
			return store.find("homes", "id", homeId).optString(key);
		}
	}

	private static void confirm() {
		// Presses the positive button of the latest alert, which in these flows is the
		// confirmation of a removal.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void houseIsRenamedAndDoorsSmartHomeAndPropertyAreBoundAndUnbound() throws Exception {
		int account = Houses.account("house_bind");
		// Admin is true so the house lands in group 0 of my houses, the group that row(houses, 0,
		// 0) clicks into.
		final int homeId = Houses.home(account, "老房子", true);
		final MyHouseActivity houses = Houses.myHouses("house_bind");
		TestSupport.await("the house", () -> java.util.Arrays.asList("老房子").equals(MyHouseTest.names(houses, 0)));
		MyHouseTest.row(houses, 0, 0).performClick();
		final BindHouseActivity bind = TestSupport.next(houses, BindHouseActivity.class);
		// Opening from the list, rather than after adding a house, is marked by the isUpdate
		// extra.
		assertTrue(bind.getIntent().getBooleanExtra("isUpdate", false));
		assertEquals("老房子", text(bind, R.id.house_bind_home_name));

		TestSupport.click(bind, R.id.house_bind_modify_name);
		Dialog house = Houses.dialog();
		Houses.type(house, R.id.dialog_house_name, "新名字");
		Houses.click(house, R.id.dialog_ok_btn);
		TestSupport.await("the new name", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("新名字", text(bind, R.id.house_bind_home_name));
		// a new address, then only a new name: the address stays the one just saved
		TestSupport.click(bind, R.id.house_bind_modify_name);
		final Dialog address = Houses.dialog();
		Houses.type(address, R.id.dialog_house_address, "新地址路9号");
		Houses.click(address, R.id.dialog_ok_btn);
		// the dialog closes when the screen has the reply, so the next dialog starts from it
		TestSupport.await("the new address", () -> !address.isShowing());
		assertEquals("新地址路9号", stored(homeId, "address"));
		TestSupport.click(bind, R.id.house_bind_modify_name);
		house = Houses.dialog();
		Houses.type(house, R.id.dialog_house_name, "江景公寓");
		Houses.click(house, R.id.dialog_ok_btn);
		// Waits on the store rather than a toast, since the earlier 修改成功 toast is still the latest
		// and would match at once.
		TestSupport.await("the second name", () -> "江景公寓".equals(stored(homeId, "homeName")));
		assertEquals("新地址路9号", stored(homeId, "address"));

		// a door: a wrong activation code is refused with the server's message
		TestSupport.click(bind, R.id.house_bind_add_door);
		Dialog door = Houses.dialog();
		Houses.type(door, R.id.house_bind_door_name, "大门");
		Houses.type(door, R.id.house_bind_door_id_code, "DOOR-1001");
		Houses.type(door, R.id.house_bind_door_actived_code, "A9999");
		Houses.click(door, R.id.dialog_ok_btn);
		// The dialog stays open after the refusal, so the same dialog is retyped with the right
		// code rather than a new one opened.
		TestSupport.await("the refusal", () -> "激活码错误".equals(ShadowToast.getTextOfLatestToast()));
		Houses.type(door, R.id.house_bind_door_actived_code, "A1001");
		Houses.click(door, R.id.dialog_ok_btn);
		// Equality with the whole string also shows that the refused attempt left no extra row.
		TestSupport.await("the door", () -> "大门;".equals(doors(bind)));
		TestSupport.click(bind, R.id.house_bind_add_door);
		door = Houses.dialog();
		Houses.type(door, R.id.house_bind_door_name, "侧门");
		Houses.type(door, R.id.house_bind_door_id_code, "DOOR-1002");
		Houses.type(door, R.id.house_bind_door_actived_code, "A1002");
		Houses.click(door, R.id.dialog_ok_btn);
		TestSupport.await("the second door", () -> "大门;侧门;".equals(doors(bind)));
		// a row drawn again for another door renames and unbinds the door it now shows
		Houses.recycledDoor(bind, 1, 0).performClick();
		Dialog rename = Houses.dialog();
		assertEquals("侧门", ((TextView) rename.findViewById(R.id.house_bind_modify_item_old_name)).getText().toString());
		Houses.type(rename, R.id.house_bind_modify_item_new_name, "前门");
		Houses.click(rename, R.id.dialog_ok_btn);
		TestSupport.await("the door's new name", () -> "大门;前门;".equals(doors(bind)));
		// Position 0 is drawn into the view made for position 1 (前门), so the removal must hit 大门
		// and leave only 前门.
		Houses.recycledDoor(bind, 0, 1).findViewById(R.id.house_bind_door_item_remove).performClick();
		confirm();
		TestSupport.await("a door unbound", () -> "前门;".equals(doors(bind)));
		// With one door left, a fresh view at position 0 is enough.
		door(bind, 0).findViewById(R.id.house_bind_door_item_remove).performClick();
		confirm();
		// An empty string rather than null means the list was read in full and has no rows.
		TestSupport.await("the door unbound", () -> "".equals(doors(bind)));

		// the smart-home unit
		TestSupport.click(bind, R.id.house_bind_add_smarthome);
		Dialog unit = Houses.dialog();
		Houses.type(unit, R.id.house_bind_smarthome_name, "客厅主机");
		Houses.type(unit, R.id.house_bind_smarthome_id_code, "SH-2001");
		Houses.type(unit, R.id.house_bind_smarthome_actived_code, "B2001");
		Houses.click(unit, R.id.dialog_ok_btn);
		TestSupport.await("the unit", () -> visibility(bind, R.id.house_bind_smarthome_relativelayout) == View.VISIBLE);
		assertEquals("客厅主机", text(bind, R.id.house_bind_smarthome_name));
		// While a unit is bound, its add button must be hidden; this is checked only after the
		// wait confirms the bind.
		assertEquals(View.GONE, visibility(bind, R.id.house_bind_add_smarthome));
		// Clicking the unit's name, not a separate button, opens its rename dialog.
		TestSupport.click(bind, R.id.house_bind_smarthome_name);
		Dialog renameUnit = Houses.dialog();
		Houses.type(renameUnit, R.id.house_bind_modify_item_new_name, "卧室主机");
		Houses.click(renameUnit, R.id.dialog_ok_btn);
		TestSupport.await("the unit's new name", () -> "卧室主机".equals(text(bind, R.id.house_bind_smarthome_name)));
		TestSupport.click(bind, R.id.house_bind_smarthome_remove);
		confirm();
		TestSupport.await("the unit removed", () -> visibility(bind, R.id.house_bind_smarthome_relativelayout) == View.GONE);

		// the property service
		TestSupport.click(bind, R.id.house_bind_add_property);
		Dialog property = Houses.dialog();
		Houses.type(property, R.id.house_bind_property_id_code, "PS-3001");
		Houses.type(property, R.id.house_bind_property_actived_code, "C3001");
		Houses.click(property, R.id.dialog_ok_btn);
		// Both conditions are polled together, so the wait cannot end between two updates of the
		// section.
		TestSupport.await("the property service", () -> "幸福小区物业中心".equals(text(bind, R.id.house_bind_property_name))
				&& visibility(bind, R.id.house_bind_property_relativelayout) == View.VISIBLE);
		TestSupport.click(bind, R.id.house_bind_property_remove);
		confirm();
		TestSupport.await("the property service unbound", () -> visibility(bind, R.id.house_bind_property_relativelayout) == View.GONE);
		// Unbinding the property service must show its add button again, just as binding the unit
		// hid the unit's add button.
		assertEquals(View.VISIBLE, visibility(bind, R.id.house_bind_add_property));
	}
}
