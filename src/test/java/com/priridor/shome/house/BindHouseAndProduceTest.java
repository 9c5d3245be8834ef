/*
 * Follows a new account with no house from login to its first house. The home screen's offer opens
 * BindHouseAndProduceActivity, where adding a door is refused until a house is saved. Saving a
 * name and address creates the house, and binding a property service then reloads doors placed
 * into the store by hand. The last step checks that a door row reused for another position shows
 * the door of its new position.
 */
package com.priridor.shome.house;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.setting.house.BindHouseAndProduceActivity;
import com.priridor.smarthome.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.service.Store;

@RunWith(RobolectricTestRunner.class)
public class BindHouseAndProduceTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	@Test
	public void homeScreenWithoutAHouseOffersToCreateOneAndBindToIt() throws Exception {
		Houses.account("house_new");
		MainActivity main = TestSupport.login("house_new", "house123", MainActivity.class);
		// The offer is a dialog raised once the home screen learns the account has no house, which
		// happens after a reply, so its appearance is polled.
		TestSupport.await("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button1).performClick();
		final BindHouseAndProduceActivity create = TestSupport.next(main, BindHouseAndProduceActivity.class);

		TestSupport.click(create, R.id.house_bind_add_door);
		// Before any house exists, the door button must refuse with the not-found toast.
		assertEquals(create.getString(R.string.bind_house_not_found_msg), ShadowToast.getTextOfLatestToast());

		TestSupport.type(create, R.id.house_manage_add_name, "第一个家");
		TestSupport.type(create, R.id.house_manage_add_address, "广州市天河区花城大道3号");
		TestSupport.click(create, R.id.house_manage_save);
		// The save button is hidden once the house is stored, which is the sign awaited before the
		// store is searched for the new house's id.
		TestSupport.await("the house saved", () -> create.findViewById(R.id.house_manage_save).getVisibility() == View.GONE);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// two doors bound to the house elsewhere come with the next reload
		Store store = TestSupport.service().store;
		synchronized (store) {
			// The new house is found by the name typed above, so that name must stay unique among
			// the homes these tests create.
			int homeId = store.find("homes", "homeName", "第一个家").getInt("id");
			store.add("doors", new JSONObject().put("homeId", homeId).put("doorName", "南门").put("enabled", true));
			store.add("doors", new JSONObject().put("homeId", homeId).put("doorName", "北门").put("enabled", true));
		}

		TestSupport.click(create, R.id.house_bind_add_property);
		Dialog property = Houses.dialog();
		Houses.type(property, R.id.house_bind_property_id_code, "PS-3002");
		Houses.type(property, R.id.house_bind_property_actived_code, "C3002");
		Houses.click(property, R.id.dialog_ok_btn);
		// The property section turning visible marks the reply; the name asserted below is what
		// the service holds for these codes.
		TestSupport.await("the property service", () -> create.findViewById(R.id.house_bind_property_relativelayout).getVisibility() == View.VISIBLE);
		assertEquals("阳光花园物业中心", ((TextView) create.findViewById(R.id.house_bind_property_name)).getText().toString());
		// a row drawn again for another door acts on the door it now shows
		Houses.recycledDoor(create, 1, 0).performClick();
		// 北门 was added second, so it is expected at position 1 when the reloaded list keeps the
		// store's order.
		assertEquals("北门", ((TextView) Houses.dialog().findViewById(R.id.house_bind_modify_item_old_name)).getText().toString());
	}
}
