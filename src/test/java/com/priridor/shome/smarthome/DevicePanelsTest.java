/*
 * Opens each smart-home device panel through the SmartHomes helpers and checks both directions:
 * the panel shows the device's stored state, and its controls write new state into the device
 * record in the service's store. Each record is the live stored JSON. A test can set "online" to
 * false to have the next request refused, remove it again, and await fields that the app's
 * requests fill in. Checks made after a refusal show the panel keeps its previous state.
 */
package com.priridor.shome.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.smarthome.AirConditionActivity;
import com.priridor.shome.activity.smarthome.DrapesActivity;
import com.priridor.shome.activity.smarthome.FreshAirActivity;
import com.priridor.shome.activity.smarthome.LightActivity;
import com.priridor.shome.activity.smarthome.PowerSocketActivity;
import com.priridor.shome.activity.smarthome.SmartHomeActivity;
import com.priridor.shome.activity.smarthome.SoundActivity;
import com.priridor.shome.activity.smarthome.StpConditionActivity;
import com.priridor.shome.activity.smarthome.TVActivity;
import com.priridor.shome.widget.ImageViewText;
import com.priridor.smarthome.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DevicePanelsTest {

	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	/** The device's record in the stand-in, where it keeps the state last set. */
	private static JSONObject device(String name) {
		return TestSupport.service().store.find("shomeDevices", "name", name);
	}

	/**
	 * Reads the current text of a TextView on the given screen.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aLightShowsItsSwitchesAsTheyAreAndSwitchesOne() throws Exception {
		LightActivity light = SmartHomes.openPanel(SmartHomes.open(), "客厅灯", LightActivity.class);
		// The light's switches are the three checkboxes in the panel's first row, shown from the
		// stored state: left on, right off.
		final LinearLayout row = (LinearLayout) ((LinearLayout) light.findViewById(R.id.shome_light_panel)).getChildAt(0);
		assertEquals(3, row.getChildCount());
		TestSupport.await("the light's state", () -> ((CheckBox) row.getChildAt(0)).isChecked());
		assertFalse(((CheckBox) row.getChildAt(2)).isChecked());

		// Clicking the third switch stores ropen 1 and leaves lopen 1 and mopen 0 as they were.
		row.getChildAt(2).performClick();
		final JSONObject stored = device("客厅灯");
		TestSupport.await("the right light on", () -> stored.optInt("ropen") == 1);
		assertEquals(1, stored.getInt("lopen"));
		assertEquals(0, stored.getInt("mopen"));
	}

	@Test
	public void anAirConditionerStaysOffWhenRefusedThenTurnsOnAndTakesModeWindAndTemperature() throws Exception {
		AirConditionActivity ac = SmartHomes.openPanel(SmartHomes.open(), "客厅空调", AirConditionActivity.class);
		final View pattern = ac.findViewById(R.id.shome_ac_pattern);
		// The mode control stays disabled while the air conditioner is off.
		assertFalse(pattern.isEnabled());
		final JSONObject stored = device("客厅空调");
		// Marked offline, the power request is refused with "设备不在线". After "online" is removed,
		// the switch is still unchecked.
		stored.put("online", false);
		TestSupport.click(ac, R.id.shome_ac_switch);
		TestSupport.await("the refusal", () -> "设备不在线".equals(ShadowToast.getTextOfLatestToast()));
		stored.remove("online");
		assertFalse(((CheckBox) ac.findViewById(R.id.shome_ac_switch)).isChecked());
		TestSupport.click(ac, R.id.shome_ac_switch);
		// Once powered, the mode control enables, the stored iSwitch is true and the temperature
		// shows the default "24℃".
		TestSupport.await("the power", pattern::isEnabled);
		assertTrue(stored.getBoolean("iSwitch"));
		assertEquals("24℃", text(ac, R.id.shome_ac_temp));
		// The app sends each setting from its own thread: one at a time, so they arrive in order.
		TestSupport.await("the defaults", () -> stored.optInt("pattern") == 3);

		// Each control steps one setting: mode 3 to 4, wind speed to 2, direction to 1,
		// temperature 24 to 25. The labels then read 制冷, 低风, 定向 and 25℃.
		TestSupport.click(ac, R.id.shome_ac_pattern);
		TestSupport.await("the mode", () -> stored.optInt("pattern") == 4);
		TestSupport.click(ac, R.id.shome_ac_wind_peed);
		TestSupport.await("the wind speed", () -> stored.optInt("windPeed") == 2);
		TestSupport.click(ac, R.id.shome_ac_wind_direct);
		TestSupport.await("the direction", () -> stored.optInt("winDirect") == 1);
		TestSupport.click(ac, R.id.shome_ac_temp_add);
		TestSupport.await("25 degrees", () -> stored.optInt("temperature") == 25);
		assertEquals("制冷", text(ac, R.id.shome_ac_pattern_label));
		assertEquals("低风", text(ac, R.id.shome_ac_wind_peed_label));
		assertEquals("定向", text(ac, R.id.shome_ac_wind_direct_label));
		assertEquals("25℃", text(ac, R.id.shome_ac_temp));
	}

	@Test
	public void aCurtainOpens() throws Exception {
		DrapesActivity drapes = SmartHomes.openPanel(SmartHomes.open(), "客厅窗帘", DrapesActivity.class);
		final JSONObject stored = device("客厅窗帘");
		TestSupport.click(drapes, R.id.shome_drapes_open);
		// The open button stores open as 1 on the curtain's record.
		TestSupport.await("open", () -> stored.optInt("open") == 1);
	}

	@Test
	public void aPowerSocketShowsItsStateAndToggles() throws Exception {
		SmartHomeActivity home = SmartHomes.open();
		PowerSocketActivity socket = SmartHomes.openPanel(home, "电视插座", PowerSocketActivity.class);
		assertEquals("电视插座", text(socket, R.id.title));
		final CheckBox power = (CheckBox) socket.findViewById(R.id.shome_power_socket_switch);
		power.performClick();
		final JSONObject stored = device("电视插座");
		TestSupport.await("the socket on", () -> stored.optInt("open") == 1);

		// A second panel for the same socket must show it on, so the panel reads the stored state
		// rather than starting unchecked.
		PowerSocketActivity again = SmartHomes.openPanel(home, "电视插座", PowerSocketActivity.class);
		final CheckBox shown = (CheckBox) again.findViewById(R.id.shome_power_socket_switch);
		TestSupport.await("the socket's state", shown::isChecked);
	}

	@Test
	public void freshAirSwitchesOnAndCyclesModeAndSpeedAndStaysOnWhenASettingFails() throws Exception {
		final FreshAirActivity air = SmartHomes.openPanel(SmartHomes.open(), "新风系统", FreshAirActivity.class);
		// Before any click, the mode label shows "模式：通风".
		assertEquals("模式：通风", text(air, R.id.shome_fresh_air_type_text));
		final JSONObject stored = device("新风系统");
		TestSupport.click(air, R.id.shome_fresh_air_switch);
		// The three panel requests share one action and so one callback: wait for the screen's own
		// answer before the next click takes its place.
		TestSupport.await("the switch", () -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, stored.optInt("isOpen"));
		// Mode moves to stored fMode 1, shown as 制冷, and speed to fLevel 1, shown as 低速.
		TestSupport.click(air, R.id.shome_fresh_air_type);
		TestSupport.await("the mode", () -> text(air, R.id.shome_fresh_air_type_text).equals("模式：制冷"));
		TestSupport.click(air, R.id.shome_fresh_air_speed);
		TestSupport.await("the speed", () -> text(air, R.id.shome_fresh_air_speed_text).equals("风速：低速"));
		assertEquals(1, stored.getInt("fMode"));
		assertEquals(1, stored.getInt("fLevel"));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

		// A refused speed change leaves the switch checked and the speed label at 低速.
		stored.put("online", false);
		TestSupport.click(air, R.id.shome_fresh_air_speed);
		TestSupport.await("the refusal", () -> "设备不在线".equals(ShadowToast.getTextOfLatestToast()));
		stored.remove("online");
		assertTrue(((ToggleButton) air.findViewById(R.id.shome_fresh_air_switch)).isChecked());
		assertEquals("风速：低速", text(air, R.id.shome_fresh_air_speed_text));
	}

	@Test
	public void soundTvAndSetTopBoxPanelsOpenWithTheirBoards() throws Exception {
		SmartHomeActivity home = SmartHomes.open();
		SoundActivity sound = SmartHomes.openPanel(home, "客厅音响", SoundActivity.class);
		ImageViewText play = (ImageViewText) sound.findViewById(R.id.sound_broadcast);
		// The play button shows its label and has a background. The TV panel must open, and the
		// set-top box panel must put some view into its content.
		assertEquals("播放", play.getImg_text().getText().toString());
		assertNotNull(play.getImageView_btn().getBackground());
		assertNotNull(SmartHomes.openPanel(home, "客厅电视", TVActivity.class));
		StpConditionActivity box = SmartHomes.openPanel(home, "客厅机顶盒", StpConditionActivity.class);
		assertTrue(((android.view.ViewGroup) box.findViewById(android.R.id.content)).getChildCount() > 0);
	}
}
