/*
 * Shows and controls a fresh-air unit whose id comes from the launching intent. Each click on the
 * switch, mode or speed control sends a newWindControl request with its own callback. The callback
 * posts a message to mHandler, and only mHandler touches the views. Mode and level are advanced
 * before the request goes out, and the callbacks roll them back from backMode and backLevel on
 * failure or timeout. The switch is restored from isOpen.
 */
package com.priridor.shome.activity.smarthome;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.SmarthomeAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.smarthome.R;

/**
 * 新风控制器
 */
@SuppressLint("HandlerLeak")
public class FreshAirActivity extends FrameTitleActivity implements OnClickListener {

    /**
     * Message codes the three callbacks post to mHandler. Each success code tells the handler
     * which control to redraw. ERROR and TIMEOUT make it redraw every control from the current
     * fields.
     */
    private static final byte OPEN_OR_CLOSE_SUCCESS = 1;
    private static final byte SET_TYPE_SUCCESS = 2;
    private static final byte SET_LEVEL_SUCCESS = 3;
    private static final byte ERROR = 118;
    private static final byte TIMEOUT = 119;

    private View rootView;
    private ToggleButton mSwitch;
    private TextView mSpeed;
    private TextView mType;
    private ImageView mConnect;
    /**
     * Device id read from the "newWindId" extra, 0 when the extra is absent; it is the first
     * argument of every newWindControl call.
     */
    private int newWindId;

    /**
     * Label views beside the mode and speed buttons; switchType and switchLevel set their text
     * while giving mType and mSpeed a matching background.
     */
    private TextView typeText;
    private TextView speedText;

    /**
     * fLevel cycles 0..3 and fMode cycles 0..2. backLevel and backMode hold the value from before
     * the last click, so a failed or timed-out request can roll it back.
     */
    private int fLevel = 0;
    private int backLevel = 0;
    private int fMode = 0;
    private int backMode = 0;
    /**
     * State of the switch before the last switch click, and the state the device confirmed once
     * that click succeeds. ERROR and TIMEOUT put the switch back to this value.
     */
    private boolean isOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into rootView first because initView looks up every control
        // inside it.
        rootView = mInflater.inflate(R.layout.shome_fresh_air_controller, null);
        setMyContentView(rootView);
        newWindId = getIntent().getIntExtra("newWindId", 0);

        initView();
    }

    private void initView() {
        titleView.setLeftButtonString(R.string.back);
        titleView.setRightButtonVisable(View.GONE);
        titleView.setTitleString(getString(R.string.smart_home_wind));

        // set onclick action
        titleView.setLeftButtonOnClickListener(this);
        mSwitch = (ToggleButton) rootView.findViewById(R.id.shome_fresh_air_switch);
        mSpeed = (TextView) rootView.findViewById(R.id.shome_fresh_air_speed);
        mType = (TextView) rootView.findViewById(R.id.shome_fresh_air_type);
        mConnect = (ImageView) rootView.findViewById(R.id.shome_fresh_air_connect);
        typeText = (TextView) rootView.findViewById(R.id.shome_fresh_air_type_text);
        speedText = (TextView) rootView.findViewById(R.id.shome_fresh_air_speed_text);

        mSpeed.setOnClickListener(this);
        mType.setOnClickListener(this);
        mSwitch.setOnClickListener(this);

        // No status is fetched from the device, so the controls start at level 0 and mode 0 until
        // a change succeeds.
        switchLevel(fLevel);
        switchType(fMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            finish();
            break;
        case R.id.shome_fresh_air_switch:// on or off
            // ToggleButton has already flipped its checked state when onClick runs, so negating it
            // records the state from before the click, which ERROR and TIMEOUT put back.
            isOpen = !mSwitch.isChecked();
            // Current level and mode are sent unchanged, with 0 as the switch argument when the
            // button is now checked and 1 when it is unchecked; turning the unit on sends 0.
            SmarthomeAction
                    .newWindControl(newWindId, fLevel, mSwitch.isChecked() ? 0 : 1, fMode,
                            openCallback);
            break;
        case R.id.shome_fresh_air_type:// cycle mode
            // The mode is advanced before any reply, but its label changes only on
            // SET_TYPE_SUCCESS. Example: mode 2 becomes 3, which is above 2, so it wraps to 0.
            backMode = fMode;
            fMode = fMode + 1;
            if(fMode > 2) {
                fMode = 0;
            }
            // Passes -1 in the switch position instead of 0 or 1, with the new mode and the
            // current level.
            SmarthomeAction.newWindControl(newWindId, fLevel, -1, fMode, typeCallback);
            break;
        case R.id.shome_fresh_air_speed:// cycle speed
            backLevel = fLevel;
            // Same cycle as the mode with four values. Example: level 3 becomes 4 and wraps to 0.
            fLevel = fLevel + 1;
            if (fLevel > 3) {
                fLevel = 0;
            }
            SmarthomeAction.newWindControl(newWindId, fLevel, -1, fMode, levelCallback);
            break;
        default:
            break;
        }
    }

    /**
     * Leaves the fields alone; the device's message text goes in obj on both paths so the handler
     * can toast it.
     */
    private AcceptorCallback<SimpleData> openCallback = new AcceptorCallback<SimpleData>() {
        @Override
        public void onResult(SimpleData model) throws Exception {
            Message msg = mHandler.obtainMessage();
            if (model.isSuccess()) {
                msg.what = OPEN_OR_CLOSE_SUCCESS;
            } else {
                msg.what = ERROR;
            }
            msg.obj = model.getMessage();
            msg.sendToTarget();
        }

        @Override
        public void readerOrWriterIdleHandler() throws Exception {
            Message msg = mHandler.obtainMessage();
            msg.what = TIMEOUT;
            msg.sendToTarget();
        }
    };

    private AcceptorCallback<SimpleData> typeCallback = new AcceptorCallback<SimpleData>() {
        @Override
        public void onResult(SimpleData model) throws Exception {
            Message msg = mHandler.obtainMessage();
            if (model.isSuccess()) {
                msg.what = SET_TYPE_SUCCESS;
            } else {
                // Rolled back inside the callback, before the message is posted, so the ERROR
                // case's switchType(fMode) redraws the previous mode.
                fMode = backMode;
                msg.what = ERROR;
            }
            msg.obj = model.getMessage();
            msg.sendToTarget();
        }

        @Override
        public void readerOrWriterIdleHandler() throws Exception {
            // A timeout rolls back the same way but carries no text; the handler shows a string
            // resource instead.
            fMode = backMode;
            Message msg = mHandler.obtainMessage();
            msg.what = TIMEOUT;
            msg.sendToTarget();
        }
    };

    private AcceptorCallback<SimpleData> levelCallback = new AcceptorCallback<SimpleData>() {
        @Override
        public void onResult(SimpleData model) throws Exception {
            Message msg = mHandler.obtainMessage();
            if (model.isSuccess()) {
                msg.what = SET_LEVEL_SUCCESS;
            } else {
                fLevel = backLevel;
                msg.what = ERROR;
            }
            msg.obj = model.getMessage();
            msg.sendToTarget();
        }

        @Override
        public void readerOrWriterIdleHandler() throws Exception {
            // Restores the level from before the click so the TIMEOUT case redraws the old speed.
            fLevel = backLevel;
            Message msg = mHandler.obtainMessage();
            msg.what = TIMEOUT;
            msg.sendToTarget();
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so every
     * view change below runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case OPEN_OR_CLOSE_SUCCESS:
                UIHelper.ToastMessage(mContext,(String) msg.obj);
                // The switch state is taken as confirmed. Speed, mode and connect controls are
                // enabled or disabled to match, so they cannot be used while the unit is off.
                boolean isChecked = mSwitch.isChecked();
                isOpen = isChecked;
                mSpeed.setEnabled(isChecked);
                mType.setEnabled(isChecked);
                mConnect.setEnabled(isChecked);
                break;
            case SET_TYPE_SUCCESS:
                switchType(fMode);
                UIHelper.ToastMessage(mContext,(String) msg.obj);
                break;
            case SET_LEVEL_SUCCESS:
                switchLevel(fLevel);
                UIHelper.ToastMessage(mContext,(String) msg.obj);
                break;
            case ERROR:
                // ERROR can come from any of the three callbacks, so all three controls are
                // restored; values the failed request did not change simply redraw as they were.
                mSwitch.setChecked(isOpen);
                switchType(fMode);
                switchLevel(fLevel);
                UIHelper.ToastMessage(mContext,(String) msg.obj);
                break;
            case TIMEOUT:
                mSwitch.setChecked(isOpen);
                switchType(fMode);
                switchLevel(fLevel);
                // The timeout toast uses a string resource because timeout messages carry no obj.
                UIHelper.ToastMessage(mContext,getString(R.string.loading_time_out));
                break;
            default:
                break;
            }
        }
    };

    /**
     * Maps levels 0 to 3 to a label formatted into shome_fresh_air_speed and a matching background
     * selector. Any other value leaves both unchanged.
     */
    protected void switchLevel(int level) {
        switch (level) {
        case 0:
            speedText
                    .setText(getString(R.string.shome_fresh_air_speed, getString(R.string.shome_fresh_air_speed_no)));
            mSpeed.setBackgroundResource(R.drawable.shome_ac_wind_peed_nowind_selector);
            break;
        case 1:
            speedText.setText(getString(R.string.shome_fresh_air_speed,
                    getString(R.string.shome_fresh_air_speed_low)));
            mSpeed.setBackgroundResource(R.drawable.shome_ac_wind_peed_low_selector);
            break;
        case 2:
            speedText.setText(getString(R.string.shome_fresh_air_speed,
                    getString(R.string.shome_fresh_air_speed_middle)));
            mSpeed.setBackgroundResource(R.drawable.shome_ac_wind_peed_middle_selector);
            break;
        case 3:
            speedText.setText(getString(R.string.shome_fresh_air_speed,
                    getString(R.string.shome_fresh_air_speed_high)));
            mSpeed.setBackgroundResource(R.drawable.shome_ac_wind_peed_high_selector);
            break;
        default:
            break;

        }
    }

    /**
     * The parameter shadows the fMode field. Modes 0 to 2 choose the label and background, and
     * other values change nothing.
     */
    private void switchType(int fMode) {
        switch (fMode) {
        case 0:
            typeText
                    .setText(getString(R.string.shome_fresh_air_retard, getString(R.string.shome_fresh_air_type_wind)));
            mType.setBackgroundResource(R.drawable.shome_ac_wind_type_wind_selector);
            break;
        case 1:
            typeText.setText(getString(R.string.shome_fresh_air_retard,
            getString(R.string.shome_fresh_air_type_cold)));
            mType.setBackgroundResource(R.drawable.shome_ac_wind_type_cold_selector);
            break;
        case 2:
            typeText.setText(getString(R.string.shome_fresh_air_retard,
                    getString(R.string.shome_fresh_air_type_warm)));
            mType.setBackgroundResource(R.drawable.shome_ac_wind_type_warm_selector);
            break;
        default:
            break;
        }
    }

}
