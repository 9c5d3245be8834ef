/*
 * Screen that turns an air conditioner on or off and changes its mode, fan speed, airflow
 * direction and temperature through DeviceControllerAction. The ids it needs come from the
 * launching Intent, and it closes at once if any is missing. The setting controls stay disabled
 * until a switch request succeeds. Each setting button cycles a numbered state held in a field and
 * sends it. For modelType 1 every request carries all four settings; for modelType 2 it carries
 * only the changed one, with NONE for the rest. Replies come back through AcceptorCallback and are
 * posted to mHandler as Messages, which update the views or show a toast.
 */
package com.priridor.shome.activity.smarthome;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.DeviceControllerAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.smarthome.R;

/**
 * The lint check is suppressed because mHandler is an anonymous inner Handler that keeps a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class AirConditionActivity extends FrameTitleActivity implements
		OnClickListener {

	/**
	 * Sent in place of the settings that a modelType 2 request leaves unchanged.
	 */
	private static final int NONE = -1;

	/**
	 * Message.what codes that handleMessage switches on; they only need to differ from each other.
	 */
	private static final byte OPEN_OR_CLOSE_SUCCESS = 1;
	private static final byte ERROR = 118;
	private static final byte TIMEOUT = 119;

	private View rootView;

	/**
	 * Setting state as the click handlers keep it: pattern 1 to 5, windPeed 1 to 4, windDirect 1
	 * or 2, temperature 17 to 30. All are 0 until initOpenedParams runs.
	 */
	private int modelType, modelId, controllerId, pattern, windPeed,
			windDirect, temperature;

	private View mTempPanel;
	private TextView mTemp;
	private ImageButton mAddTemp, mMinusTemp;

	private ImageButton mPattern;
	private TextView mPatternLabel;

	private ImageButton mWindPeed;
	private TextView mWindPeedLabel;

	private ImageButton mWindDirect;
	private TextView mWindDirectLabel;

	private CheckBox mSwitch;

	private ImageView mConnect1;
	private ImageView mConnect2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mInflater and setMyContentView come from FrameTitleActivity, which places this layout
		// under its title bar.
		rootView = mInflater.inflate(R.layout.shome_ac_controller, null);
		setMyContentView(rootView);
		modelType = getIntent().getIntExtra("modelType", 0);
		modelId = getIntent().getIntExtra("modelId", 0);
		controllerId = getIntent().getIntExtra("controllerId", 0);
		// A missing extra reads as 0, so the activity closes before any view is looked up.
		if (modelId == 0 || modelType == 0 || controllerId == 0) {
			finish();
		} else {
			initView();
		}
	}

	private void initView() {
		titleView.setTitleString(R.string.shome_ac_title);
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonVisable(View.GONE);
		titleView.setLeftButtonOnClickListener(this);
		mTempPanel = rootView.findViewById(R.id.shome_ac_temp_panel);
		mTemp = (TextView) rootView.findViewById(R.id.shome_ac_temp);
		mAddTemp = (ImageButton) rootView.findViewById(R.id.shome_ac_temp_add);
		mAddTemp.setOnClickListener(this);
		mMinusTemp = (ImageButton) rootView
				.findViewById(R.id.shome_ac_temp_minus);
		mMinusTemp.setOnClickListener(this);
		mPattern = (ImageButton) rootView.findViewById(R.id.shome_ac_pattern);
		mPatternLabel = (TextView) rootView
				.findViewById(R.id.shome_ac_pattern_label);
		mPattern.setOnClickListener(mPatternClick);
		mWindPeed = (ImageButton) rootView.findViewById(R.id.shome_ac_wind_peed);
		mWindPeedLabel = (TextView) rootView
				.findViewById(R.id.shome_ac_wind_peed_label);
		mWindPeed.setOnClickListener(mWindPeedClick);
		mWindDirect = (ImageButton) rootView
				.findViewById(R.id.shome_ac_wind_direct);
		mWindDirectLabel = (TextView) rootView
				.findViewById(R.id.shome_ac_wind_direct_label);
		mWindDirect.setOnClickListener(mWindDirectClick);
		mSwitch = (CheckBox) rootView.findViewById(R.id.shome_ac_switch);
		mSwitch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled when the click arrives, so this is the state
				// being requested, not the current one.
				final boolean isChecked = ((CheckBox) v).isChecked();
				final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
					
					@Override
					public void onResult(SimpleData model) throws Exception {
						// The result goes through mHandler so that the view changes in
						// handleMessage run on the thread that created the handler.
						Message msg = mHandler.obtainMessage();
						if(model.isSuccess()){
							msg.what = OPEN_OR_CLOSE_SUCCESS;
							// Boxed as a Boolean and unboxed again in handleMessage.
							msg.obj = isChecked;
						}else{
							msg.what = ERROR;
							msg.obj = model.getMessage();
							// Refused: the box goes back to the state from before the click.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mSwitch.setChecked(!isChecked);
								}
							});
						}
						msg.sendToTarget();
					}
					
					@Override
					public void readerOrWriterIdleHandler() throws Exception {
						Message msg = mHandler.obtainMessage();
						msg.what = TIMEOUT;
						msg.sendToTarget();						
					}
				};
				DeviceControllerAction.airConditionSwitch(modelId, isChecked, controllerId,callback);
			}
		});
		mConnect1 = (ImageView) rootView.findViewById(R.id.shome_ac_controller_connect1);
		mConnect2 = (ImageView) rootView.findViewById(R.id.shome_ac_controller_connect2);
		// Until the device confirms it is on, the controls are disabled and show the default
		// labels.
		disableOrEnableControllerView(false);
	}

	/**
	 * The defaults are pattern 3, windPeed 1, windDirect 2 and temperature 24. These are the
	 * states whose labels disableOrEnableControllerView(false) shows: auto mode, auto fan speed,
	 * airflow open and 24 degrees. Only modelType 1 sends them to the device.
	 */
	private void initOpenedParams() {
		pattern = 3;
		windPeed = 1;
		windDirect = 2;
		temperature = 24;
		if (modelType == 1) {
			DeviceControllerAction.airConditionSetting(modelId, pattern,
					windPeed, windDirect, temperature, false, modelType,
					controllerId, saveCallback);
		}
	}

	/**
	 * Disabling also resets the temperature, fan speed, mode and direction views to the defaults
	 * that initOpenedParams stores. The fields themselves are not changed.
	 */
	private void disableOrEnableControllerView(boolean enable) {
		mPattern.setEnabled(enable);
		mWindPeed.setEnabled(enable);
		mWindPeed.setEnabled(enable);
		mWindDirect.setEnabled(enable);
		mConnect1.setEnabled(enable);
		mConnect2.setEnabled(enable);
		mTempPanel.setEnabled(enable);
		mAddTemp.setEnabled(enable);
		mMinusTemp.setEnabled(enable);
		if (!enable) {
			mTemp.setText(getString(R.string.shome_ac_temp_value,24));
			mWindPeed.setBackgroundResource(R.drawable.shome_ac_wind_peed_auto);
			mWindPeedLabel.setText(R.string.shome_ac_wind_peed_auto);
			mPattern.setBackgroundResource(R.drawable.shome_ac_pattern_auto);
			mPatternLabel.setText(R.string.shome_ac_pattern_auto);
			mWindDirect.setBackgroundResource(R.drawable.shome_ac_wind_direct_open);
			mWindDirectLabel.setText(R.string.shome_ac_wind_direct_open);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the title back button and the two temperature buttons use this listener; the other
		// controls have their own listeners.
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.shome_ac_temp_minus:
			// Keeps the temperature at 17 or above. For example, at 17 the check is 16 >= 17,
			// which is false, so nothing is sent and the label stays as it is.
			if ((temperature - 1) >= 17) {
				// modelType 1 sends all four settings, with the temperature changed inside the
				// call. modelType 2 sends the temperature alone. Any other modelType sends
				// nothing, but the label below still updates.
				if (modelType == 1) {
					DeviceControllerAction.airConditionSetting(modelId, pattern,
							windPeed, windDirect, --temperature, false,
							modelType, controllerId, saveCallback);
				} else if (modelType == 2) {
					DeviceControllerAction.airConditionSetting(modelId, NONE,
							NONE, NONE, temperature--, false, modelType,
							controllerId, saveCallback);
				}
				// Shows the field after the change made in the branch above.
				mTemp.setText(getString(R.string.shome_ac_temp_value,temperature));
			}
			break;
		case R.id.shome_ac_temp_add:
			// Keeps the temperature at 30 or below: at 30 the check is 31 <= 30, so the click does
			// nothing.
			if ((temperature + 1) <= 30) {
				if (modelType == 1) {
					DeviceControllerAction.airConditionSetting(modelId, pattern,
							windPeed, windDirect, ++temperature, false,
							modelType, controllerId, saveCallback);
				} else if (modelType == 2) {
					DeviceControllerAction.airConditionSetting(modelId, NONE,
							NONE, NONE, temperature++, true, modelType,
							controllerId, saveCallback);
				}
				mTemp.setText(getString(R.string.shome_ac_temp_value,temperature));
			}
			break;
		}
	}

	/**
	 * Each branch shows the label for the next state and moves the field to it. The cycle is 1
	 * auto, 2 low, 3 middle, 4 high, and then back to 1. For example, windPeed 3 shows high and
	 * becomes 4. A value outside 1 to 4 leaves the views as they are, but it is still sent.
	 */
	private OnClickListener mWindPeedClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (windPeed == 1) {
				mWindPeed
						.setBackgroundResource(R.drawable.shome_ac_wind_peed_low);
				mWindPeedLabel.setText(R.string.shome_ac_wind_peed_low);
				windPeed++;
			} else if (windPeed == 2) {
				mWindPeed
						.setBackgroundResource(R.drawable.shome_ac_wind_peed_middle);
				mWindPeedLabel.setText(R.string.shome_ac_wind_peed_middle);
				windPeed++;
			} else if (windPeed == 3) {
				mWindPeed
						.setBackgroundResource(R.drawable.shome_ac_wind_peed_high);
				mWindPeedLabel.setText(R.string.shome_ac_wind_peed_high);
				windPeed++;
			} else if (windPeed == 4) {
				mWindPeed
						.setBackgroundResource(R.drawable.shome_ac_wind_peed_auto);
				mWindPeedLabel.setText(R.string.shome_ac_wind_peed_auto);
				windPeed = 1;
			}
			// The new fan speed goes out with the shared saveCallback; a successful reply has no
			// visible effect.
			if (modelType == 1) {
				DeviceControllerAction.airConditionSetting(modelId, pattern,
						windPeed, windDirect, temperature, false, modelType,
						controllerId, saveCallback);
			} else if (modelType == 2) {
				DeviceControllerAction.airConditionSetting(modelId, NONE,
						windPeed, NONE, NONE, false, modelType, controllerId,
						saveCallback);
			}
		}
	};

	/**
	 * Toggles between 1, which shows close, and 2, which shows open. Clicking while at 1 shows
	 * open and stores 2.
	 */
	private OnClickListener mWindDirectClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (windDirect == 1) {
				mWindDirect
						.setBackgroundResource(R.drawable.shome_ac_wind_direct_open);
				mWindDirectLabel.setText(R.string.shome_ac_wind_direct_open);
				windDirect++;
			} else if (windDirect == 2) {
				mWindDirect
						.setBackgroundResource(R.drawable.shome_ac_wind_direct_close);
				mWindDirectLabel.setText(R.string.shome_ac_wind_direct_close);
				windDirect--;
			}
			if (modelType == 1) {
				DeviceControllerAction.airConditionSetting(modelId, pattern,
						windPeed, windDirect, temperature, false, modelType,
						controllerId, saveCallback);
			} else if (modelType == 2) {
				DeviceControllerAction.airConditionSetting(modelId, NONE, NONE,
						windDirect, NONE, false, modelType, controllerId,
						saveCallback);
			}
		}
	};

	/**
	 * Cycles through the modes as 1 wet, 2 wind, 3 auto, 4 cold, 5 warm, then back to 1. Moving to
	 * wind (2) re-enables only fan speed. Moving to auto (3) re-enables every control. Moving to
	 * wet (1) disables fan speed, direction and temperature, but the mode button stays enabled.
	 */
	private OnClickListener mPatternClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (pattern == 1) {
				mPattern.setBackgroundResource(R.drawable.shome_ac_pattern_wind);
				mPatternLabel.setText(R.string.shome_ac_pattern_wind);
				mWindPeed.setEnabled(true);
				pattern++;
			} else if (pattern == 2) {
				mPattern.setBackgroundResource(R.drawable.shome_ac_pattern_auto);
				mPatternLabel.setText(R.string.shome_ac_pattern_auto);
				disableOrEnableControllerView(true);
				pattern++;
			} else if (pattern == 3) {
				mPattern.setBackgroundResource(R.drawable.shome_ac_pattern_cold);
				mPatternLabel.setText(R.string.shome_ac_pattern_cold);
				pattern++;
			} else if (pattern == 4) {
				mPattern.setBackgroundResource(R.drawable.shome_ac_pattern_warm);
				mPatternLabel.setText(R.string.shome_ac_pattern_warm);
				pattern++;
			} else if (pattern == 5) {
				mPattern.setBackgroundResource(R.drawable.shome_ac_pattern_wet);
				mPatternLabel.setText(R.string.shome_ac_pattern_wet);
				mWindPeed.setEnabled(false);
				mWindDirect.setEnabled(false);
				mConnect1.setEnabled(false);
				mConnect2.setEnabled(false);
				mTempPanel.setEnabled(false);
				mAddTemp.setEnabled(false);
				mMinusTemp.setEnabled(false);
				pattern = 1;
			}
			if (modelType == 1) {
				DeviceControllerAction.airConditionSetting(modelId, pattern,
						windPeed, windDirect, temperature, false, modelType,
						controllerId, saveCallback);
			} else if (modelType == 2) {
				DeviceControllerAction.airConditionSetting(modelId, pattern,
						NONE, NONE, NONE, false, modelType, controllerId,
						saveCallback);
			}
		}
	};

	/**
	 * Shared by every settings request. A failure or timeout posts a message for a toast; a
	 * success does nothing.
	 */
	private AcceptorCallback<SimpleData> saveCallback = new AcceptorCallback<SimpleData>() {

		@Override
		public void onResult(SimpleData model) throws Exception {
			if (!model.isSuccess()) {
				Message msg = mHandler.obtainMessage();
				msg.what = ERROR;
				msg.sendToTarget();
			}
		}

		@Override
		public void readerOrWriterIdleHandler() throws Exception {
			Message msg = mHandler.obtainMessage();
			msg.what = TIMEOUT;
			msg.sendToTarget();
		}
	};

	/**
	 * Runs on the thread that created it, which is where this activity was built, so the views can
	 * be changed here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPEN_OR_CLOSE_SUCCESS:
				// On a confirmed switch-on, the default settings are stored and sent before the
				// controls are enabled. On switch-off, the controls are disabled and the labels
				// reset.
				final boolean isOpened = (Boolean) msg.obj;
				if (isOpened) {
					initOpenedParams();
				}
				disableOrEnableControllerView(isOpened);
				// Brings the box back in line with the state the device confirmed.
				mSwitch.setChecked(isOpened);
				break;
			case ERROR:
				// Shows the text that the switch callback placed in msg.obj.
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			case TIMEOUT:
				UIHelper.ToastMessage(mContext, getString(R.string.loading_time_out));
				break;
			}
		}
	};

}
