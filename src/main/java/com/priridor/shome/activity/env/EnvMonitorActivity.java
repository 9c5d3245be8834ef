/*
 * Shows the user's home indoor and outdoor readings together with today's weather for a chosen
 * city. loadHomeEnv asks EnvironmentAction for the home readings, and httpGetTodayWeather fetches
 * the weather over HTTP on a new thread. Both send their outcome as a Message to mHandler, which
 * updates the views and closes the loading dialog. The city id comes from the per-home preferences
 * written by CitySwitchActivity, falls back to DEFAULT_CITY_CODE, and is replaced when that
 * activity returns a city. A RESULT_OK from the site screen reloads the home readings.
 */
package com.priridor.shome.activity.env;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.EnvironmentAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.EnvironmentalMonitoring;
import com.priridor.shome.entity.Weather;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class EnvMonitorActivity extends FrameTitleActivity implements OnClickListener {

	/**
	 * Request codes that tell results from the site screen and from the city picker apart in
	 * onActivityResult.
	 */
	private static final int ENV_SITE_REQ_CODE = 2;
	private static final int CITY_SELECT_REQ_CODE = 1;
	/**
	 * Used when no cityId is stored and when the picker's result lacks the "city" extra. It is put
	 * into the request path unchanged.
	 */
	private static final int DEFAULT_CITY_CODE = 101010100;
	/**
	 * Message what codes that mHandler switches on.
	 */
	private static final byte LOAD_HOME_ENV_SUCCESS = 1;
	
	private static final byte LOAD_CITY_WEATHER_SUCCESS = 2;
	
	private static final byte ERROR = 3;
	private static final byte TIMEOUT = 4;

	private View rootView;
	private TextView mCity;
	private TextView mMaxDegree;
	private TextView mWeather;
	private TextView mDegreeRange;
	private TextView mDegreeSign;
	
	private TextView indoor_temperature;
	private TextView indoor_humidity;
	private TextView indoor_air_quality;
	private TextView indoor_grain;
	private TextView outdoor_temperature;
	private TextView outdoor_humidity;
	private TextView outdoor_air_quality;
	private TextView outdoor_grain;

	private LoadingDialog mLoading;

	/**
	 * homeId is read once in onCreate. cityId changes each time the picker returns a city.
	 */
	private int homeId;
	private int cityId;
	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.env_monitor_layout, null);
		setMyContentView(rootView);
		appContext = (AppContext) getApplication();
		homeId = appContext.getUserHome().getHomeId();
		initView();
		initData();
	}

	private void initView() {
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.site);
		titleView.setTitleString(R.string.env_monitor_title);
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);

		mLoading = new LoadingDialog(mContext);

		mCity = (TextView) rootView.findViewById(R.id.env_city);
		mCity.getPaint().setUnderlineText(true); // 下划线
		mCity.setOnClickListener(this);
		mMaxDegree = (TextView) rootView.findViewById(R.id.env_max_degree);
		mWeather = (TextView) rootView.findViewById(R.id.env_weather);
		mDegreeRange = (TextView) rootView.findViewById(R.id.env_degree_range);
		mDegreeSign = (TextView) rootView.findViewById(R.id.env_degree_sign);

		indoor_temperature = (TextView) rootView.findViewById(R.id.env_indoor_temperature);
		indoor_humidity = (TextView) rootView.findViewById(R.id.env_indoor_humidity);
		indoor_air_quality = (TextView) rootView.findViewById(R.id.env_indoor_air_quality);
		indoor_grain = (TextView) rootView.findViewById(R.id.env_indoor_grain);

		outdoor_temperature = (TextView) rootView.findViewById(R.id.env_outdoor_temperature);
		outdoor_humidity = (TextView) rootView.findViewById(R.id.env_outdoor_humidity);
		outdoor_air_quality = (TextView) rootView.findViewById(R.id.env_outdoor_air_quality);
		outdoor_grain = (TextView) rootView.findViewById(R.id.env_outdoor_grain);
	}

	/**
	 * Both requests start together, and every message either one sends closes the shared dialog.
	 * The dialog therefore closes on whichever answer arrives first.
	 */
	private void initData() {
		SharedPreferences preferences = getSharedPreferences(
				String.valueOf(appContext.getUserHome().getHomeId()), Activity.MODE_PRIVATE);
		cityId = preferences.getInt("cityId", DEFAULT_CITY_CODE);
		mLoading.show();
		loadHomeEnv(homeId);
		httpGetTodayWeather(cityId);
	}

	private void loadHomeEnv(int homeId) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData resp) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (resp.isSuccess()) {
					JSONObject obj = resp.getSingleObject();
					EnvironmentalMonitoring envObj = new EnvironmentalMonitoring();
					String indoor_temperature = obj.optString("inTemperature");
					String indoor_humidity = obj.optString("inHumidity");
					String indoor_air_quality = obj.optString("inAir");
					String indoor_grain = obj.optString("inPM");

					String outdoor_temperature = obj.optString("outTemperature");
					String outdoor_humidity = obj.optString("outHumidity");
					String outdoor_air_quality = obj.optString("outAir");
					String outdoor_grain = obj.optString("outPM");

					envObj.setIndoor_temperature(indoor_temperature);
					envObj.setIndoor_humidity(indoor_humidity);
					envObj.setIndoor_air_quality(indoor_air_quality);
					envObj.setIndoor_grain(indoor_grain);

					envObj.setOutdoor_temperature(outdoor_temperature);
					envObj.setOutdoor_humidity(outdoor_humidity);
					envObj.setOutdoor_air_quality(outdoor_air_quality);
					envObj.setOutdoor_grain(outdoor_grain);
					msg.what = LOAD_HOME_ENV_SUCCESS;
					msg.obj = envObj;
				} else {
					msg.what = ERROR;
					// The failure text is attached, but the handler's ERROR case only closes the
					// dialog.
					msg.obj = resp.getMessage();
				}
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
		};
		EnvironmentAction.findEnvWithHome(homeId, callback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.env_city:
			Intent in = new Intent(mContext, CitySwitchActivity.class);
			// Passes the current city label so the picker can show it as the selected city.
			in.putExtra("cityName", mCity.getText().toString());
			startActivityForResult(in, CITY_SELECT_REQ_CODE);
			break;
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			Intent intent = new Intent(mContext, EnvMonitorSiteActivity.class);
			intent.putExtra("cityId", cityId);
			startActivityForResult(intent, ENV_SITE_REQ_CODE);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the picker carries the new city id, which is fetched at once; the
		// picker has already stored it in preferences. A RESULT_OK from the site screen reloads
		// the home readings. Every other result is ignored.
		switch (requestCode) {
		case CITY_SELECT_REQ_CODE:
			if (resultCode == RESULT_OK && data != null) {
				cityId = data.getIntExtra("city", DEFAULT_CITY_CODE);
				httpGetTodayWeather(cityId);
			}
			break;
		case ENV_SITE_REQ_CODE:
			if (resultCode == RESULT_OK) {
				loadHomeEnv(homeId);
			}
			break;
		}
	}

	/**
	 * Runs the request on a new thread because Android does not allow network calls on the main
	 * thread. The result goes back through mHandler.
	 */
	private void httpGetTodayWeather(final int cityCode) {
		
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage();
				// One client per fetch; its connections are closed when the fetch ends.
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpGet httpGet = new HttpGet(String.format("http://www.weather.com.cn/data/cityinfo/%d.html", cityCode));
					HttpResponse httpResp = httpClient.execute(httpGet);
					// Only a 200 status is parsed. The body is read as UTF-8 and its "weatherinfo"
					// object is turned into a Weather.
					if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(httpResp.getEntity(), HTTP.UTF_8);
						// If a 200 response has an empty body, msg.what stays 0, which no handler
						// case matches.
						if (ValidatorUtils.notEmpty(result)) {
							JSONObject jsonObject = new JSONObject(result);
							Weather weather = Weather.jsonTransformBean(jsonObject.optJSONObject("weatherinfo"));
							msg.what = LOAD_CITY_WEATHER_SUCCESS;
							msg.obj = weather;
						}
					} else {
						msg.what = ERROR;
						msg.obj = "获取天气失败";
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
					msg.what = ERROR;
					msg.obj = "获取天气失败";
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				// Sent after the finally block, so each fetch sends one message whichever path it
				// took.
				msg.sendToTarget();
			}
		};
		new Thread(run).start();
	}

	/**
	 * Created as a field while the activity is built on the main thread, so dispatchMessage runs
	 * there and may update views. Only msg.what decides the action.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case LOAD_HOME_ENV_SUCCESS:
				mLoading.dismiss();
				EnvironmentalMonitoring envObj = (EnvironmentalMonitoring) msg.obj;
				indoor_temperature.setText(envObj.getIndoor_temperature());
				indoor_humidity.setText(envObj.getIndoor_humidity());
				indoor_air_quality.setText(envObj.getIndoor_air_quality());
				indoor_grain.setText(envObj.getIndoor_grain());

				outdoor_temperature.setText(envObj.getOutdoor_temperature());
				outdoor_humidity.setText(envObj.getOutdoor_humidity());
				outdoor_air_quality.setText(envObj.getOutdoor_air_quality());
				outdoor_grain.setText(envObj.getOutdoor_grain());
				break;
			case LOAD_CITY_WEATHER_SUCCESS:
				mLoading.dismiss();
				Weather weather = (Weather) msg.obj;
				mCity.setText(weather.getCity());
				// The large figure drops the "℃" because mDegreeSign shows the sign separately, so
				// "30℃" becomes "30". The range text keeps the units.
				mMaxDegree.setText(weather.getMaxDegree().replace("℃", ""));
				mWeather.setText(weather.getWeather());
				// For example, a minimum of "20℃" and a maximum of "30℃" give "20℃~30℃".
				mDegreeRange.setText(new StringBuilder().append(weather.getMinDegree()).append("~")
						.append(weather.getMaxDegree()).toString());
				mDegreeSign.setVisibility(View.VISIBLE);
				break;
			// The error text in msg.obj is not shown; the dialog just closes.
			case ERROR:
				mLoading.dismiss();
				break;
			case TIMEOUT:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;

			}
		}
	};

}
