/*
 * Helpers that drive the smart-home screen the way a user would. open logs in, taps the home-grid
 * item whose HomeAuthorityVo id is 0, and waits until the device list has groups. find maps a
 * device name to its group and child index, and row turns that into a flat list position after
 * expanding the group. openPanel and longPress act on that row, and returnTo hands a finished
 * panel's result back to its caller. Tests call open first, then pass the SmartHomeActivity it
 * returns to the other helpers.
 */
package com.priridor.shome.smarthome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.smarthome.SmartHomeActivity;
import com.priridor.shome.entity.Device;
import com.priridor.shome.entity.HomeAuthorityVo;
import com.priridor.smarthome.R;

/** What the smart-home tests share: opening the device list from the home screen and finding rows in it. */
final class SmartHomes {

	private SmartHomes() {
	}

	/** Logs in as demo, opens the smart-home tile (0) and waits for the device list. */
	static SmartHomeActivity open() throws Exception {
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		final GridView tiles = (GridView) main.findViewById(R.id.main_menu);
		// The tile is clicked only after the grid has loaded and position 0 holds the id-0 item,
		// since the menu fills in asynchronously.
		TestSupport.await("the smart-home tile", () -> tiles.getCount() > 0
				&& ((HomeAuthorityVo) tiles.getItemAtPosition(0)).getId() == 0);
		tiles.performItemClick(null, 0, 0);
		SmartHomeActivity home = TestSupport.next(main, SmartHomeActivity.class);
		// Waiting for at least one group keeps find from searching an empty adapter.
		TestSupport.await("the devices", () -> list(home).getExpandableListAdapter().getGroupCount() > 0);
		return home;
	}

	static ExpandableListView list(Activity home) {
		return (ExpandableListView) home.findViewById(R.id.smarthome_expandablelist);
	}

	/** {group, child} of the device with this name, or null. */
	static int[] find(Activity home, String name) {
		ExpandableListAdapter adapter = list(home).getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// The scan goes through groups, then children, in order and returns the first
				// match, so a duplicate name later in the list is never returned.
				if (name.equals(((Device) adapter.getChild(g, c)).getName())) return new int[] {g, c};
			}
		}
		return null;
	}

	/** The flat list position of the device's row, its group expanded. */
	private static int row(Activity home, String name) {
		int[] at = find(home, name);
		assertTrue("no device " + name, at != null);
		ExpandableListView list = list(home);
		// The group must be expanded first: children of a collapsed group have no flat position,
		// so getFlatListPosition would not find the row.
		list.expandGroup(at[0]);
		return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1]));
	}

	/** Taps the device's row and brings up the panel it opens. */
	static <T extends Activity> T openPanel(SmartHomeActivity home, String name, Class<T> panel) throws Exception {
		list(home).performItemClick(null, row(home, name), 0);
		return TestSupport.next(home, panel);
	}

	/** Long-presses the device's row. */
	static void longPress(SmartHomeActivity home, String name) {
		int[] at = find(home, name);
		ExpandableListView list = list(home);
		int flat = row(home, name);
		// The child view is built straight from the adapter, and the long-click listener is then
		// called by hand with the flat position and with the child index as the id.
		View view = list.getExpandableListAdapter().getChildView(at[0], at[1], false, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, view, flat, at[1]);
	}

	/**
	 * Delivers what the finished screen set as its result to the screen that started it, as a copy
	 * the way Android hands it over (a list passed along comes back as a new list).
	 */
	static void returnTo(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		Intent result = shadowOf(finished).getResultIntent();
		if (result != null) {
			// Writing the Intent to a Parcel and reading it back yields a new Intent, so the
			// caller receives copies of the extras rather than the objects the finished screen
			// held.
			Parcel parcel = Parcel.obtain();
			result.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			result = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), result);
	}
}
