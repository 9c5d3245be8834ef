/*
 * Drives the environment screens under Robolectric against the service started once for the class.
 * Each test logs in as demo and reaches the readings screen through the home grid, then checks
 * what it shows against records in the service's store. Child screens are followed with
 * TestSupport.next, and their results are handed back by returnTo so the readings screen reacts as
 * it would on return. TestSupport.await polls until asynchronous loads land, so the assertions
 * after it see loaded views.
 */
package com.priridor.shome.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.TestSupport;
import com.priridor.shome.activity.env.CitySwitchActivity;
import com.priridor.shome.activity.env.EnvMonitorActivity;
import com.priridor.shome.activity.env.EnvMonitorSiteActivity;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.entity.City;
import com.priridor.shome.entity.HomeAuthorityVo;
import com.priridor.shome.widget.LetterListView;
import com.priridor.smarthome.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnvMonitorTest {

	/**
	 * Starting the service once before any test means every login and load below reaches the same
	 * store, which the tests both read and change.
	 */
	@BeforeClass
	public static void startService() {
		TestSupport.service();
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView, and
	 * NullPointerException if no such view exists.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Logs in as demo and opens the readings screen from the home screen's environment tile (5). */
	private static EnvMonitorActivity openReadings() throws Exception {
		MainActivity main = TestSupport.login("demo", "demo123", MainActivity.class);
		final GridView tiles = (GridView) main.findViewById(R.id.main_menu);
		// A one-element array lets the lambda, which may only capture effectively final locals,
		// record the position it finds; -1 means not found yet.
		final int[] tile = {-1};
		// The tiles fill in asynchronously after login, so the search repeats until a tile with id
		// 5 appears; if several match, the last one wins.
		TestSupport.await("the environment tile", () -> {
			for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
				if (((HomeAuthorityVo) tiles.getAdapter().getItem(i)).getId() == 5) tile[0] = i;
			}
			return tile[0] >= 0;
		});
		// performItemClick with a null view still reaches the grid's item listener with this
		// position.
		tiles.performItemClick(null, tile[0], tile[0]);
		return TestSupport.next(main, EnvMonitorActivity.class);
	}

	/** Delivers what the finished screen set as its result to the screen that started it. */
	private static void returnTo(Activity caller, Activity finished) {
		// Fails unless the child screen has already finished. receiveResult then feeds the child's
		// result code and intent to the caller's onActivityResult.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	@Test
	public void readingsShowTheHomesSensorsAndTheDefaultCitysWeather() throws Exception {
		final EnvMonitorActivity env = openReadings();
		// Waiting for the city name first ensures the weather response has been applied before the
		// other weather fields are read.
		TestSupport.await("the weather", () -> text(env, R.id.env_city).equals("北京"));
		assertEquals("26", text(env, R.id.env_max_degree));
		assertEquals("晴", text(env, R.id.env_weather));
		assertEquals("15℃~26℃", text(env, R.id.env_degree_range));

		// Expected values come from the store rather than being fixed here, and optString renders
		// numbers as the text the screen shows.
		JSONObject sensors = TestSupport.service().store.find("envReadings", "homeId", 1);
		TestSupport.await("the readings", () -> !text(env, R.id.env_indoor_temperature).isEmpty());
		assertEquals(sensors.optString("inTemperature"), text(env, R.id.env_indoor_temperature));
		assertEquals(sensors.optString("inPM"), text(env, R.id.env_indoor_grain));
		assertEquals(sensors.optString("outHumidity"), text(env, R.id.env_outdoor_humidity));
		assertEquals(sensors.optString("outAir"), text(env, R.id.env_outdoor_air_quality));
	}

	@Test
	public void aCityChosenByPinyinIsSavedAndItsWeatherShown() throws Exception {
		final EnvMonitorActivity env = openReadings();
		TestSupport.await("the weather", () -> text(env, R.id.env_city).equals("北京"));
		TestSupport.click(env, R.id.env_city);
		CitySwitchActivity cities = TestSupport.next(env, CitySwitchActivity.class);
		assertEquals("北京", text(cities, R.id.env_select_city_selected));
		ListView list = (ListView) cities.findViewById(R.id.city_listview);
		for (int i = 0; i < list.getCount(); i++) { // the weather feed knows every city offered, by its own name
			City city = (City) list.getItemAtPosition(i);
			assertEquals(city.getName(), TestSupport.service().store.find("weatherCities", "cityid", "" + city.getId()).optString("city"));
		}

		// 字母条：按下 G 跳到第一个拼音以 g 开头的城市
		LetterListView letters = (LetterListView) cities.findViewById(R.id.listview_letter);
		// The letter bar is taken as 26 equal bands; 6.5/26 of its height is the middle of the
		// seventh band, G, counting A as 0.
		float y = letters.getHeight() * 6.5f / 26;
		// A single DOWN at x 5, inside the bar, is enough to jump; no UP is sent.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		// The list scrolls after the touch is handled, so the first visible position is polled
		// until it leaves 0.
		TestSupport.await("the jump to G", () -> list.getFirstVisiblePosition() > 0);
		assertEquals("广州", ((City) list.getItemAtPosition(list.getFirstVisiblePosition())).getName());

		((EditText) cities.findViewById(R.id.city_edittext)).setText("州");
		assertEquals(6, list.getAdapter().getCount());
		((EditText) cities.findViewById(R.id.city_edittext)).setText("tianjin");
		assertEquals(1, list.getAdapter().getCount());
		// Picks the only filtered row, at position 0; the choice must survive clearing the filter.
		list.performItemClick(null, 0, 0);
		((EditText) cities.findViewById(R.id.city_edittext)).setText(""); // the choice stays 天津 in the full list
		TestSupport.click(cities, R.id.right_button);
		returnTo(env, cities);

		TestSupport.await("天津's weather", () -> text(env, R.id.env_city).equals("天津"));
		assertEquals("17℃~27℃", text(env, R.id.env_degree_range));
		// getInt's fallback of 0 makes a missing save fail the assertion rather than throw.
		assertEquals(101030100, env.getSharedPreferences("1", Activity.MODE_PRIVATE).getInt("cityId", 0));
	}

	@Test
	public void automaticSettingsAreFilledCheckedAndSavedThenReadingsReload() throws Exception {
		final EnvMonitorActivity env = openReadings();
		TestSupport.await("the readings", () -> !text(env, R.id.env_indoor_temperature).isEmpty());
		TestSupport.click(env, R.id.right_button);
		final EnvMonitorSiteActivity site = TestSupport.next(env, EnvMonitorSiteActivity.class);
		final CheckBox temp = (CheckBox) site.findViewById(R.id.env_monitor_site_auto_temp);
		// The settings load asynchronously; the temperature box turning checked marks that they
		// have been applied.
		TestSupport.await("the settings", temp::isChecked);
		assertEquals("18", text(site, R.id.env_monitor_site_auto_temp_start));
		assertEquals("60", text(site, R.id.env_monitor_site_auto_humi_end));
		CheckBox air = (CheckBox) site.findViewById(R.id.env_monitor_site_auto_air);
		assertFalse(air.isChecked());

		air.setChecked(true);
		// Blanking a required field of the newly enabled air rule must block the save with an
		// error on that field.
		TestSupport.type(site, R.id.env_monitor_site_auto_air_start, "");
		TestSupport.click(site, R.id.right_button);
		assertEquals("此项不能为空", ((EditText) site.findViewById(R.id.env_monitor_site_auto_air_start)).getError().toString());
		TestSupport.type(site, R.id.env_monitor_site_auto_air_start, "0");
		TestSupport.type(site, R.id.env_monitor_site_auto_air_end, "100");
		// 1200 is over the field's limit, so validation fails and the screen must stay open.
		TestSupport.type(site, R.id.env_monitor_site_auto_grain_end, "1200");
		TestSupport.click(site, R.id.right_button);
		assertEquals("不能大于999.0", ((EditText) site.findViewById(R.id.env_monitor_site_auto_grain_end)).getError().toString());
		assertFalse(site.isFinishing());

		TestSupport.type(site, R.id.env_monitor_site_auto_grain_end, "75");
		TestSupport.click(site, R.id.right_button);
		// The save is asynchronous; the screen finishing marks it as done, and the toast confirms
		// it.
		TestSupport.await("the save", site::isFinishing);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		JSONObject saved = TestSupport.service().store.find("envSettings", "homeId", 1);
		assertEquals(1, saved.getInt("air"));
		assertEquals(75, saved.getDouble("end_humidness"), 0);
		// start_tem keeps the 18 loaded earlier, and cityCode is the default city's code.
		assertEquals(18, saved.getDouble("start_tem"), 0);
		assertEquals("101010100", saved.getString("cityCode"));

		// 传感器读数变了：返回后监测页重新加载
		JSONObject sensors = TestSupport.service().store.find("envReadings", "homeId", 1);
		// The original reading is put back in finally, so later tests sharing the store see it
		// even if the wait below times out.
		Object before = sensors.get("inTemperature");
		try {
			sensors.put("inTemperature", 22.5);
			// Returning from the settings screen makes the readings screen reload, so the changed
			// 22.5 must appear.
			returnTo(env, site);
			TestSupport.await("the reload", () -> text(env, R.id.env_indoor_temperature).equals("22.5"));
		} finally {
			sensors.put("inTemperature", before);
		}
	}
}
