/*
 * Checks the my-houses screen, an expandable list with one group for homes the account administers
 * and a second for the others. It covers the order of the groups, and the add button shown only on
 * the admin header, even when a header view is reused. It also deletes a home, and adds one
 * through AddHouseActivity, which leads to binding and a reload of the list. The static helpers
 * draw rows and headers through the list's adapter, and BindHouseTest uses them too.
 */
package com.priridor.shome.house;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.setting.house.AddHouseActivity;
import com.priridor.shome.activity.setting.house.BindHouseActivity;
import com.priridor.shome.activity.setting.house.MyHouseActivity;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyHouseTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	private static ExpandableListView list(MyHouseActivity houses) {
		return (ExpandableListView) houses.findViewById(R.id.system_setting_house_manage_explistview);
	}

	/** A row of the list as its adapter draws it. */
	static View row(MyHouseActivity houses, int group, int child) {
		ExpandableListView list = list(houses);
		// A null convertView makes the adapter inflate a fresh row for the given child;
		// isLastChild is passed as false.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	/** The names in a group as its rows show them (null while a reply refills the lists). */
	static List<String> names(MyHouseActivity houses, int group) {
		// A group with no homes gives an empty list, unlike the null of a refill in progress; the
		// deletion test waits on that empty list.
		List<String> names = new ArrayList<String>();
		ExpandableListAdapter adapter = list(houses).getExpandableListAdapter();
		try {
			for (int i = 0; i < adapter.getChildrenCount(group); i++) {
				names.add(((TextView) row(houses, group, i).findViewById(R.id.house_manage_item_name)).getText().toString());
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		return names;
	}

	private static View header(MyHouseActivity houses, int group) {
		ExpandableListView list = list(houses);
		// Draws a fresh header as for an expanded group, with no view to reuse.
		return list.getExpandableListAdapter().getGroupView(group, true, null, list);
	}

	@Test
	public void adminHousesComeFirstAndAHouseIsDeleted() throws Exception {
		int account = Houses.account("house_list");
		Houses.home(account, "自家房屋", true);
		Houses.home(account, "亲戚家", false);
		final MyHouseActivity houses = Houses.myHouses("house_list");
		// One condition covers both groups, so the wait ends only when the admin home is in group
		// 0 and the other home in group 1.
		TestSupport.await("the houses", () -> asList("自家房屋").equals(names(houses, 0)) && asList("亲戚家").equals(names(houses, 1)));
		assertEquals(View.VISIBLE, header(houses, 0).findViewById(R.id.house_manage_category_add).getVisibility());
		assertEquals(View.GONE, header(houses, 1).findViewById(R.id.house_manage_category_add).getVisibility());
		// a header drawn again for the other group shows the add button only for the admin homes
		ExpandableListAdapter adapter = list(houses).getExpandableListAdapter();
		// Group 1 drawn into group 0's header must hide the button group 0 showed, and the reverse
		// must show it, so the adapter has to set the visibility on every draw, not only when
		// inflating.
		View recycled = adapter.getGroupView(1, true, header(houses, 0), list(houses));
		assertEquals(View.GONE, recycled.findViewById(R.id.house_manage_category_add).getVisibility());
		recycled = adapter.getGroupView(0, true, header(houses, 1), list(houses));
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.house_manage_category_add).getVisibility());

		// Removes the non-admin home in group 1; the positive button confirms.
		row(houses, 1, 0).findViewById(R.id.house_manage_item_remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Group 1 becomes the empty list, not null, once the reload has been read in full.
		TestSupport.await("the deletion", () -> asList().equals(names(houses, 1)));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Deleting from the other group must leave the admin group as it was.
		assertEquals(asList("自家房屋"), names(houses, 0));
	}

	@Test
	public void addedHouseOpensItsBindingAndTheListReloads() throws Exception {
		Houses.account("house_add");
		final MyHouseActivity houses = Houses.myHouses("house_add");
		// The add button sits in the admin group's header, so it is reached through group 0.
		header(houses, 0).findViewById(R.id.house_manage_category_add).performClick();
		// The screen must start the add screen with request code 88, whose result below triggers
		// the reload.
		assertEquals(88, shadowOf(houses).getNextStartedActivityForResult().requestCode);
		AddHouseActivity addHouse = TestSupport.next(houses, AddHouseActivity.class);
		TestSupport.type(addHouse, R.id.house_manage_add_name, "新房子");
		TestSupport.type(addHouse, R.id.house_manage_add_address, "上海市浦东新区世纪大道2号");
		TestSupport.click(addHouse, R.id.house_manage_save);
		// The save is checked three ways: the next screen is binding for the new name, the add
		// screen's result is RESULT_OK, and the add screen is finishing.
		BindHouseActivity bind = TestSupport.next(addHouse, BindHouseActivity.class);
		assertEquals("新房子", ((TextView) bind.findViewById(R.id.house_bind_home_name)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(addHouse).getResultCode());
		assertTrue(addHouse.isFinishing());

		// The result is handed back by hand with the add screen's intent and no data, so the list
		// must reload on RESULT_OK alone.
		shadowOf(houses).receiveResult(addHouse.getIntent(), Activity.RESULT_OK, null);
		TestSupport.await("the new house in the list", () -> asList("新房子").equals(names(houses, 0)));
	}
}
