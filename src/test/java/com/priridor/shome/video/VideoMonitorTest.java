/*
 * Checks the video monitor screen against the running service. monitor logs in, taps the home-grid
 * item whose HomeAuthorityVo id is 4, builds VideoMonitorActivity from the intent that tap
 * started, and waits until the radio group holds the expected number of doors and cameras. Tests
 * pick buttons by index: a camera loads in the WebView and answers HTTP auth, a door streams
 * frames into an ImageView, and the add dialog and the long-press menu add, change and delete
 * cameras in the service's store. Each test destroys its controller.
 */
package com.priridor.shome.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.monitor.VideoMonitorActivity;
import com.priridor.shome.entity.HomeAuthorityVo;
import com.priridor.smarthome.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoMonitorTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	/** Logs in as demo, opens the video monitor tile and waits for its list. */
	private static ActivityController<VideoMonitorActivity> monitor(final int buttons) throws Exception {
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		final GridView menu = (GridView) main.findViewById(R.id.main_menu);
		// The grid fills asynchronously, so the tile's position is looked up after it appears
		// rather than fixed.
		TestSupport.await("the video tile", () -> monitorTile(menu) >= 0);
		menu.performItemClick(null, monitorTile(menu), 0);
		ActivityController<VideoMonitorActivity> controller = Robolectric.buildActivity(VideoMonitorActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		final RadioGroup list = (RadioGroup) controller.get().findViewById(R.id.video_monitor_private_radiogroup);
		// The count is doors plus cameras; the callers pass 3 for two doors and one camera.
		TestSupport.await("the doors and cameras", () -> list.getChildCount() == buttons);
		return controller;
	}

	private static int monitorTile(GridView menu) {
		// Returns -1 while the adapter is missing or lacks the id-4 entry, which keeps the wait
		// above polling.
		for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
			if (((HomeAuthorityVo) menu.getAdapter().getItem(i)).getId() == 4) return i;
		}
		return -1;
	}

	private static RadioButton button(VideoMonitorActivity monitor, int index) {
		return (RadioButton) ((RadioGroup) monitor.findViewById(R.id.video_monitor_private_radiogroup)).getChildAt(index);
	}

	@Test
	public void listsDoorsAndCamerasAndACameraOpensWithItsPassword() throws Exception {
		ActivityController<VideoMonitorActivity> controller = monitor(3);
		VideoMonitorActivity monitor = controller.get();
		assertEquals("前门", button(monitor, 0).getText().toString());
		assertEquals("后门", button(monitor, 1).getText().toString());
		assertEquals("客厅摄像头", button(monitor, 2).getText().toString());

		// Index 2 is the camera, listed after the two doors.
		button(monitor, 2).performClick();
		WebView web = (WebView) monitor.findViewById(R.id.video_ip_videoview);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("http://livingroom-cam.example.net:81", shadowOf(web).getLastLoadedUrl());
		final String[] answer = new String[2];
		HttpAuthHandler auth = new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				answer[0] = username;
				answer[1] = password;
			}

			@Override
			public void cancel() {
				answer[0] = "cancelled";
			}
		};
		// An auth request from the camera's own host is answered with the camera's stored user
		// name and password.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, auth, "livingroom-cam.example.net", "camera");
		assertEquals("admin", answer[0]);
		assertEquals("cam123", answer[1]);
		// A request from any other host is cancelled, so the camera's credentials go only to its
		// own host.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, auth, "elsewhere.example.net", "camera");
		assertEquals("cancelled", answer[0]);
		controller.pause().stop().destroy();
	}

	@Test
	public void aDoorShowsItsCameraFrameAfterFrame() throws Exception {
		ActivityController<VideoMonitorActivity> controller = monitor(3);
		try {
			VideoMonitorActivity monitor = controller.get();
			button(monitor, 1).performClick();
			final ImageView video = (ImageView) monitor.findViewById(R.id.video_door_videoview);
			assertEquals(View.VISIBLE, monitor.findViewById(R.id.video_monitor_layout).getVisibility());
			// The first bitmap shows the stream has started; a different drawable afterwards
			// proves frames keep replacing each other.
			TestSupport.await("a frame", () -> video.getDrawable() instanceof BitmapDrawable);
			final Drawable first = video.getDrawable();
			TestSupport.await("the next frame", () -> video.getDrawable() != first);
			assertEquals(View.GONE, monitor.findViewById(R.id.video_monitor_loading).getVisibility());
			// frames keep coming, so the 5 s watchdog finds one and starts no second chain of requests
			final long end = System.currentTimeMillis() + 5500;
			TestSupport.await("the watchdog's first look", () -> System.currentTimeMillis() > end);
			assertTrue(ShadowLog.getLogsForTag("VideoMonitorActivity").isEmpty());
			// a frame that is no picture leaves the last one on screen, and the stream goes on
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			JSONObject back = TestSupport.service().store.find("doors", "id", 2);
			final View loading = monitor.findViewById(R.id.video_monitor_loading);
			// The flag on door id 2 makes the service send broken frames; the finally clears it
			// even if the wait fails.
			back.put("frameBroken", true);
			try {
				TestSupport.await("a broken frame", () -> loading.getVisibility() == View.VISIBLE);
			} finally {
				back.put("frameBroken", false);
			}
			// The last good bitmap must stay on screen, not recycled, while a bad frame is
			// handled.
			assertFalse(((BitmapDrawable) video.getDrawable()).getBitmap().isRecycled());
			TestSupport.await("the stream again", () -> loading.getVisibility() == View.GONE);
		} finally {
			controller.pause().stop().destroy();
		}
	}

	/** Fills the camera dialog and presses its OK button. */
	private static void fill(Dialog dialog, String name, String domain, String password) {
		((TextView) dialog.findViewById(R.id.video_monitor_add_name)).setText(name);
		((TextView) dialog.findViewById(R.id.video_monitor_add_domain)).setText(domain);
		((TextView) dialog.findViewById(R.id.video_monitor_add_password)).setText(password);
		dialog.findViewById(R.id.dialog_ok_btn).performClick();
	}

	/** Long-presses a camera's button and picks an item of its menu. */
	private static void menu(VideoMonitorActivity monitor, int index, int item) {
		button(monitor, index).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu's items are the first child of the dialog's custom frame; this test uses item 0
		// to modify and item 1 to delete.
		ListView items = (ListView) ((FrameLayout) menu.findViewById(R.id.custom)).getChildAt(0);
		items.performItemClick(null, item, item);
	}

	@Test
	public void camerasAreAddedModifiedAndDeleted() throws Exception {
		final ActivityController<VideoMonitorActivity> controller = monitor(3);
		final VideoMonitorActivity monitor = controller.get();
		final RadioGroup list = (RadioGroup) monitor.findViewById(R.id.video_monitor_private_radiogroup);
		TestSupport.click(monitor, R.id.right_button);
		Dialog add = ShadowDialog.getLatestDialog();
		// An invalid domain sets the error on the domain field, and the same dialog is then filled
		// again with a valid one.
		fill(add, "门厅摄像头", "not a domain", "hall123");
		TextView domain = (TextView) add.findViewById(R.id.video_monitor_add_domain);
		assertEquals(monitor.getString(R.string.validator_not_available_domain), String.valueOf(domain.getError()));
		fill(add, "门厅摄像头", "hall-cam.example.net", "hall123");
		TestSupport.await("the new camera", () -> list.getChildCount() == 4);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// Later checks read this same object, expecting the service to update it in place when the
		// camera is modified.
		final JSONObject added = TestSupport.service().store.find("cameras", "name", "门厅摄像头");
		assertEquals("hall-cam.example.net", added.getString("domain"));

		menu(monitor, 3, 0);
		Dialog modify = ShadowDialog.getLatestDialog();
		assertEquals("hall-cam.example.net", ((TextView) modify.findViewById(R.id.video_monitor_add_domain)).getText().toString());
		fill(modify, "玄关摄像头", "hall-cam.example.net:8080", "hall456");
		TestSupport.await("the change", () -> "玄关摄像头".equals(button(monitor, 3).getText().toString()));
		assertEquals("hall456", added.getString("password"));

		menu(monitor, 3, 1);
		// Deleting asks for confirmation first; pressing the positive button sends the removal.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await("the removal", () -> list.getChildCount() == 3);
		assertNull(TestSupport.service().store.find("cameras", "id", added.getInt("id")));
		controller.pause().stop().destroy();
	}
}
