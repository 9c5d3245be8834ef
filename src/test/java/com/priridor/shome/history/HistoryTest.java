/*
 * Checks the history and door-history screens against records in the shared service store. Tests
 * add rows while holding the store's lock, open a screen through its home tile, and always remove
 * the rows in finally so other tests see only the seeded data. Lists are paged: a first page of 10
 * records plus a footer row makes 11 items, and a page ends with three records and a footer when
 * only three exist. Scrolling to the footer and reporting an idle scroll loads the next page.
 * Photos load asynchronously, so checks poll until a bitmap of the expected width appears.
 */
package com.priridor.shome.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.access.RoomAccessActivity;
import com.priridor.shome.activity.history.DoorHistoryActivity;
import com.priridor.shome.activity.history.HistoryActivity;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.entity.HomeAuthorityVo;
import com.priridor.shome.widget.ImageViewTouch;
import com.priridor.shome.widget.dialog.ImageViewDialog;
import com.priridor.smarthome.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.service.Store;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	/** Logs in as demo and opens the home screen's tile with this authority id. */
	private static <T extends Activity> T tile(int id, Class<T> type) throws Exception {
		// Finds the tile by authority id rather than by position, because the grid shows only what
		// the home is granted; it waits for the grid to fill after login.
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		final AdapterView<?> tiles = (AdapterView<?>) main.findViewById(R.id.main_menu);
		TestSupport.await("tile " + id, () -> position(tiles, id) >= 0);
		// The position is looked up again because the awaited lambda does not keep it.
		tiles.performItemClick(null, position(tiles, id), 0);
		return TestSupport.next(main, type);
	}

	/**
	 * Linear search that returns the first match, or -1 when the tile is absent, including while
	 * the grid is still empty.
	 */
	private static int position(AdapterView<?> tiles, int id) {
		for (int i = 0; i < tiles.getCount(); i++) {
			if (((HomeAuthorityVo) tiles.getItemAtPosition(i)).getId() == id) return i;
		}
		return -1;
	}

	/** The row showing item `position`, scrolled into view. */
	private static View row(ListView list, int position) {
		// Idling the main looper runs the layout that setSelection asks for. Children are indexed
		// from the first visible row, so the position is shifted by it; getChildAt returns null if
		// the row still is not laid out.
		list.setSelection(position);
		ShadowLooper.idleMainLooper();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** The bitmap a row's photo (or the dialog's image) shows. */
	private static Bitmap shown(ImageView image) {
		// Returns null for no image or any drawable that is not a bitmap, so callers can poll
		// until a real bitmap arrives.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/** Scrolls the list to its footer and lets the scroll come to rest there. */
	private static void scrollToEnd(ListView list) {
		// Selecting the last item brings the footer into view. The scroll listener is then sent
		// SCROLL_STATE_IDLE directly, because setSelection reports no scroll-state change.
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String date(long time, String pattern) {
		// Uses the default locale and time zone, so the expected text follows the machine the test
		// runs on.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	@Test
	public void homeHistoryShowsEachKindNewestFirstWithPhotosAndPagesAtTheFooter() throws Exception {
		Store store = TestSupport.service().store;
		// what the other actions record (door opens, permission and arming changes)
		String[] kinds = {"open", "authority", "fortify"};
		// The ids the store assigns are kept so that finally removes exactly these rows.
		int[] added = new int[kinds.length];
		// The store is locked around every change, because the service reads it too.
		synchronized (store) {
			for (int i = 0; i < kinds.length; i++) {
				// addTime is now, so each added record is the newest of its kind and comes first
				// on its tab; an empty photoPaths gives it no photo.
				added[i] = store.add("history", new JSONObject().put("homeId", 1).put("kind", kinds[i]).put("content", "历史测试 " + kinds[i])
						.put("addTime", System.currentTimeMillis()).put("photoPaths", "")).getInt("id");
			}
		}
		try {
			HistoryActivity history = tile(9, HistoryActivity.class);
			final ListView alarms = (ListView) history.findViewById(R.id.history_alarm_listview);
			// 11 items are a full page of 10 alarms plus the footer; the child count waits for
			// rows to be laid out.
			TestSupport.await("the first page of alarms", () -> alarms.getCount() == 11 && alarms.getChildCount() > 0);
			// The first row must show record 12, and that record's own addTime gives the expected
			// date and time texts.
			JSONObject newest = store.find("history", "id", 12);
			assertEquals("阳台 红外探测报警", text(alarms, 0, R.id.history_item_desc));
			assertEquals(date(newest.getLong("addTime"), "yyyy-MM-dd"), text(alarms, 0, R.id.history_item_time_yyyyMMdd));
			assertEquals(date(newest.getLong("addTime"), "HH:mm a"), text(alarms, 0, R.id.history_item_time_HHmm));
			final ImageView photo = (ImageView) row(alarms, 0).findViewById(R.id.history_icon);
			// A width of 160 marks the loaded photo, telling it apart from the 48-wide logo shown
			// otherwise.
			TestSupport.await("the row's photo", () -> shown(photo) != null && shown(photo).getWidth() == 160);

			// the footer brings the two oldest alarms; past them all is loaded. Rows scrolled into view
			// show their own record's photo, or the logo when it has none.
			scrollToEnd(alarms);
			// The second page adds the two oldest alarms and keeps its footer: 10 + 2 + 1 = 13
			// items, with the last index, 12, in view.
			TestSupport.await("the second page", () -> alarms.getCount() == 13 && alarms.getLastVisiblePosition() == 12);
			assertEquals("前门 门磁报警：门被强行打开", text(alarms, 11, R.id.history_item_desc));
			final ImageView oldest = (ImageView) row(alarms, 11).findViewById(R.id.history_icon);
			TestSupport.await("the oldest alarm's photo", () -> shown(oldest) != null && shown(oldest).getWidth() == 160);
			assertEquals("厨房 燃气泄漏报警", text(alarms, 6, R.id.history_item_desc));
			ImageView kitchen = (ImageView) row(alarms, 6).findViewById(R.id.history_icon);
			// A width of 48 means this record has no photo and shows the logo.
			assertEquals(48, shown(kitchen).getWidth());
			kitchen.performClick(); // its row was first drawn for a record with a photo; the dialog shows this one's logo
			final ImageView image = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_imageview);
			// The dialog's image is measured only once it is shown, so a width above 0 is awaited
			// before its bitmap is compared.
			TestSupport.await("the logo in the dialog", () -> image.getWidth() > 0 && shown(image) != null && shown(image).getWidth() == 48);
			scrollToEnd(alarms);
			// Scrolling to the footer with nothing left loads no page and shows only the toast
			// saying everything is loaded.
			TestSupport.await("all loaded", () -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));

			// the other tabs show what the other actions recorded, and the seeded visits
			RadioGroup tabs = (RadioGroup) history.findViewById(R.id.history_category);
			int[] tabIds = {R.id.history_open, R.id.history_permission, R.id.history_fortify};
			int[] listIds = {R.id.history_open_listview, R.id.history_permission_listview, R.id.history_fortify_listview};
			// Checking a tab swaps which list is visible: each record added above heads its own
			// tab while the alarm list is hidden.
			for (int i = 0; i < kinds.length; i++) {
				tabs.check(tabIds[i]);
				final ListView list = (ListView) history.findViewById(listIds[i]);
				// More than one child means that a record row, besides the footer, has been laid
				// out.
				TestSupport.await(kinds[i], () -> list.getChildCount() > 1);
				assertEquals("历史测试 " + kinds[i], text(list, 0, R.id.history_item_desc));
				assertEquals(View.GONE, alarms.getVisibility());
			}
			tabs.check(R.id.history_visit);
			final ListView visits = (ListView) history.findViewById(R.id.history_visit_listview);
			// Four items are the three seeded visits plus the footer.
			TestSupport.await("the visits", () -> visits.getCount() == 4 && visits.getChildCount() > 1);
			assertEquals("访客钥匙“朋友”打开了前门", text(visits, 0, R.id.history_item_desc));
			assertEquals(View.GONE, row(visits, 3).getVisibility()); // no next page loads under a short first page
		} finally {
			// Runs even when an assertion fails, so the shared store goes back to its seeded rows.
			synchronized (store) {
				for (int id : added) store.remove("history", "id", id);
			}
		}
	}

	@Test
	public void doorHistoryPagesADoorsRecordsAndSaysWhenAKindIsEmpty() throws Exception {
		Store store = TestSupport.service().store;
		int[] added = new int[19]; // with the 3 seeded alarms, more than a page of opens and of alarms
		synchronized (store) {
			for (int i = 0; i < added.length; i++) {
				// The first 11 are opens and the other 8 alarms. Their tiny addTime values make
				// them the oldest, so they fill the later pages.
				added[i] = store.add("history", new JSONObject().put("doorId", 1).put("kind", i < 11 ? "open" : "alarm")
						.put("content", "门禁测试").put("addTime", i).put("photoPaths", "")).getInt("id");
			}
		}
		RoomAccessActivity access = tile(1, RoomAccessActivity.class);
		final RadioGroup doors = (RadioGroup) access.findViewById(R.id.room_access_radioGroup);
		// Two radio buttons, one per door, mark that the door list has loaded.
		TestSupport.await("the doors", () -> doors.getChildCount() == 2);
		TestSupport.click(access, R.id.room_access_record);
		DoorHistoryActivity front = TestSupport.next(access, DoorHistoryActivity.class);
		// The latest dialog no longer showing marks the first load as finished.
		TestSupport.await("the opens", () -> !ShadowDialog.getLatestDialog().isShowing());
		try { // each kind's footer brings its second page and then hides
			int[] tabIds = {R.id.history_door_open, R.id.history_door_bell, R.id.history_door_alarm};
			int[] listIds = {R.id.history_door_open_listview, R.id.history_door_bell_listview, R.id.history_door_alarm_listview};
			for (int i = 0; i < tabIds.length; i++) {
				((RadioButton) front.findViewById(tabIds[i])).setChecked(true);
				final ListView list = (ListView) front.findViewById(listIds[i]);
				TestSupport.await("the first page", () -> list.getCount() == 11);
				scrollToEnd(list);
				// The second page is in once the count passes 11 and the new last item, the
				// footer, is in view.
				TestSupport.await("the second page", () -> list.getCount() > 11 && list.getLastVisiblePosition() == list.getCount() - 1);
				assertEquals(View.GONE, row(list, list.getCount() - 1).getVisibility());
			}
		} finally {
			synchronized (store) {
				for (int id : added) store.remove("history", "id", id);
			}
		}
		// Read after the added rows are removed. The adapter still holds the loaded pages, and
		// position 11 is the first row of the bell tab's second page.
		assertEquals("前门 有人按门铃", text((ListView) front.findViewById(R.id.history_door_bell_listview), 11, R.id.history_item_desc));

		// the back door has had no alarms
		((RadioButton) doors.getChildAt(1)).setChecked(true);
		TestSupport.click(access, R.id.room_access_record);
		DoorHistoryActivity back = TestSupport.next(access, DoorHistoryActivity.class);
		// The selected door's id travels to the history screen as the doorId extra.
		assertEquals(2, back.getIntent().getIntExtra("doorId", 0));
		TestSupport.await("the opens", () -> !ShadowDialog.getLatestDialog().isShowing());
		// Old toasts are cleared, so the awaited empty-data toast can only come from the alarm tab
		// opened next.
		ShadowToast.reset();
		((RadioButton) back.findViewById(R.id.history_door_alarm)).setChecked(true);
		TestSupport.await("the empty alarms", () -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
		ListView alarms = (ListView) back.findViewById(R.id.history_door_alarm_listview);
		// An empty kind still has one item, the footer.
		assertEquals(1, alarms.getCount());
		assertEquals(View.GONE, row(alarms, 0).getVisibility()); // the footer, as no next page loads
	}

	/** A touch event with one pointer per x (all at y 150). */
	private static MotionEvent touch(int action, float... xs) {
		// Pointer ids equal their indexes, so successive events keep the same fingers; y 150 only
		// needs to fall inside the view.
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = i;
			pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 150;
		}
		// The pointer count is the number of xs, with x and y precision 1 and no meta state,
		// buttons, edge flags, source or flags.
		return MotionEvent.obtain(0, 0, action, xs.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aRowsPhotoOpensZoomableAndARowWithoutOneShowsTheLogo() throws Exception {
		HistoryActivity history = tile(9, HistoryActivity.class);
		final ListView alarms = (ListView) history.findViewById(R.id.history_alarm_listview);
		// 11 items mean the first page of alarms is in, so row 9 exists.
		TestSupport.await("the alarms", () -> alarms.getCount() == 11);
		final ImageView photo = (ImageView) row(alarms, 9).findViewById(R.id.history_icon);
		TestSupport.await("the row's photo", () -> shown(photo) != null && shown(photo).getWidth() == 160);

		photo.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ImageViewDialog);
		final ImageViewTouch image = (ImageViewTouch) dialog.findViewById(R.id.dialog_imageview);
		TestSupport.await("the photo in the dialog", () -> image.getWidth() > 0 && shown(image) != null && shown(image).getWidth() == 160);
		// The fingers start 100 apart, then move to 140 and 180 apart; after that the scale must
		// be 1.2.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		// ACTION_POINTER_DOWN with index 1 shifted into the pointer-index bits announces the
		// second finger.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 220));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 240));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 240));// fingers held still zoom no further
		assertEquals(1.2f, image.getScale(), 0.01f);
		dialog.findViewById(R.id.dialog_close_btn).performClick();
		assertFalse(dialog.isShowing());

		// the alarm before it (a window sensor) has no photo
		row(alarms, 8).findViewById(R.id.history_icon).performClick();
		// The expected width comes from the app's own logo resource rather than a fixed number.
		Bitmap logo = ((BitmapDrawable) history.getResources().getDrawable(R.drawable.smarthome_app_logo)).getBitmap();
		// The same dialog and image view are reused: clicking a row without a photo shows the
		// dialog again with the logo.
		TestSupport.await("the logo", () -> dialog.isShowing() && shown(image) != null && shown(image).getWidth() == logo.getWidth());
	}
}
