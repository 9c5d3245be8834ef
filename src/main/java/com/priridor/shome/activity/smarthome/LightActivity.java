/*
 * Controls a group of light switches whose count, id and title come from the launching intent.
 * initView builds one CheckBox per switch in rows of up to three, then loadStatus fetches their
 * states. A click sends the checked state of every switch in the first row to the device.
 * Callbacks post messages to mHandler, which updates the views and dismisses the loading dialog.
 */
package com.priridor.shome.activity.smarthome;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.DeviceControllerAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 射灯控制器
 */
@SuppressLint("HandlerLeak")
public class LightActivity extends FrameTitleActivity implements OnClickListener {

    /**
     * Message codes for mHandler. LOAD_LIGHT_STATUS_SUCCESS comes only from loadStatus and
     * OPEN_LIGHT_ERROR only from openOrCloseLight. ERROR and TIMEOUT can come from both.
     */
    private static final byte LOAD_LIGHT_STATUS_SUCCESS = 1;
    private static final byte OPEN_LIGHT_ERROR = 2;
    private static final byte ERROR = 118;
    private static final byte TIMEOUT = 119;

    private View rootView;
    private LoadingDialog mLoading;
    private LinearLayout mLightPanel;

    /**
     * Number of switches to build, from the "modelType" extra (default 0).
     */
    private int modelType;
    private int id;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = mInflater.inflate(R.layout.shome_light_controller, null);
        setMyContentView(rootView);
        modelType = getIntent().getIntExtra("modelType", 0);
        id = getIntent().getIntExtra("id", 0);
        name = getIntent().getStringExtra("name");

        initView();
        // Must follow initView, since the status reply is applied to switches initView creates.
        loadStatus(id);
    }

    /**
     * init view
     */
    private void initView() {
        titleView.title.setText(name);
        titleView.setLeftButtonString(R.string.back);
        titleView.setRightButtonVisable(View.GONE);

        // set onclick action
        titleView.setLeftButtonOnClickListener(this);
        mLoading = new LoadingDialog(mContext);
        mLightPanel = (LinearLayout) rootView.findViewById(R.id.shome_light_panel);
        // x counts switches across all rows, while y restarts at 0 for each row. The do-while
        // always adds at least one row, even an empty one when modelType is 0. Example, modelType
        // 5: the first row gets x 0 to 2, the second x 3 and 4, and the loop ends at x 5.
        int x = 0;
        do {
            LinearLayout mSwitchPanel = createSwitchPanel();
            // at most three switches per line
            for (int y = 0; y < 3 && modelType > x; y++, x++) {
                CheckBox mLightSwitch = createLightSwitch();
                mSwitchPanel.addView(mLightSwitch);
                // add switch event
                mLightSwitch.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Shadows the outer row variable and reads the first row of the panel.
                        LinearLayout mSwitchPanel = ((LinearLayout) mLightPanel.getChildAt(0));
                        // open light
                        final int count = mSwitchPanel.getChildCount();
                        // The CheckBox has already toggled when onClick fires, so this array holds
                        // the requested states, one per child, from left to right.
                        boolean[] status = new boolean[count];
                        for (int y = 0; y < count; y++) {
                            status[y] = ((CheckBox) mSwitchPanel.getChildAt(y)).isChecked();
                        }
                        openOrCloseLight(id, modelType, status);
                    }
                });
            }
            mLightPanel.addView(mSwitchPanel);
        } while (modelType > x);
    }

    /**
     * create a line of switch
     * 
     * @return
     */
    private LinearLayout createSwitchPanel() {
        LinearLayout mSwitchPanel = new LinearLayout(mContext);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins here are raw pixels, while the switch size below is converted from 80 dip.
        params.bottomMargin = 10;
        mSwitchPanel.setLayoutParams(params);
        mSwitchPanel.setGravity(Gravity.CENTER);
        mSwitchPanel.setOrientation(LinearLayout.HORIZONTAL);
        return mSwitchPanel;
    }

    /**
     * create switch
     * 
     * @return
     */
    private CheckBox createLightSwitch() {
        CheckBox mLightSwitch = new CheckBox(mContext);
        int lightSwitchSize = UIHelper.dip2px(mContext, 80);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(lightSwitchSize, lightSwitchSize);
        params.leftMargin = 10;
        params.rightMargin = 10;
        mLightSwitch.setLayoutParams(params);
        mLightSwitch.setButtonDrawable(R.drawable.shome_light_switch);
        return mLightSwitch;
    }

    /**
     * load light switch status
     * 
     * @param id
     */
    private void loadStatus(int id) {
        // On success obj carries the raw JSON string that setupLightSwitch parses; on failure it
        // carries the message text to toast.
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

            @Override
            public void onResult(SimpleData model) throws Exception {
                Message msg = mHandler.obtainMessage();
                if (model.isSuccess()) {
                    msg.what = LOAD_LIGHT_STATUS_SUCCESS;
                    msg.obj = model.getJSON();
                } else {
                    msg.what = ERROR;
                    msg.obj = model.getMessage();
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
        // Shown before the request. The LOAD_LIGHT_STATUS_SUCCESS, ERROR and TIMEOUT cases dismiss
        // it.
        mLoading.show();
        DeviceControllerAction.lightStatus(id, callback);
    }

    /**
     * open or close light
     * 
     * @param id
     * @param modelType
     * @param status
     */
    private void openOrCloseLight(int id, int modelType, final boolean... status) {
        // On success nothing is set, so the message keeps what 0, which no handler case matches,
        // and the switches stay as clicked.
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

            @Override
            public void onResult(SimpleData model) throws Exception {
                Message msg = mHandler.obtainMessage();
                if (!model.isSuccess()) {
                    msg.what = OPEN_LIGHT_ERROR;
                    // The sent states travel in the message's Bundle so the handler knows what was
                    // requested.
                    msg.getData().putBooleanArray("status", status);
                    msg.obj = model.getMessage();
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
        DeviceControllerAction.lightOpen(id, status, callback);
    }

    /**
     * setup the status of light switch
     * 
     * @param json
     */
    private void setupLightSwitch(String json) throws JSONException {
        // lopen defaults to 0. mopen and ropen default to -1, which marks a key the reply lacks.
        LinearLayout mSwitchPanel = ((LinearLayout) mLightPanel.getChildAt(0));
        // convert json to object
        JSONObject result = new JSONObject(json);
        int leftLight = result.optInt("lopen", 0);
        int middleLight = result.optInt("mopen", -1);
        int rightLight = result.optInt("ropen", -1);
        CheckBox mLeftLightSwitch = (CheckBox)mSwitchPanel.getChildAt(0);
        mLeftLightSwitch.setChecked(leftLight != 0);
        
        // mopen present means three switches, with right at index 2. Only ropen present means two,
        // with right at index 1. Neither means only the left. Example {"lopen":1,"ropen":0}: child
        // 0 checked, child 1 unchecked.
        if (middleLight >= 0) {
            CheckBox mMiddleLightSwitch = (CheckBox)mSwitchPanel.getChildAt(1);
            mMiddleLightSwitch.setChecked(middleLight != 0);
            CheckBox mRightLightSwitch = (CheckBox)mSwitchPanel.getChildAt(2);
            mRightLightSwitch.setChecked(rightLight != 0);
        } else if (rightLight >= 0) {
            CheckBox mRightLightSwitch = (CheckBox)mSwitchPanel.getChildAt(1);
            mRightLightSwitch.setChecked(rightLight != 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            finish();
            break;

        default:
            break;
        }
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // load light status success
            case LOAD_LIGHT_STATUS_SUCCESS:
                mLoading.dismiss();
                try {
                    // A parse failure is only printed, and the switches keep their unchecked
                    // initial state.
                    setupLightSwitch((String) msg.obj);
                } catch (JSONException e) {
                    e.printStackTrace(System.err);
                }
                break;
            // open light error
            case OPEN_LIGHT_ERROR:
                // Each switch in the first row is set to the opposite of the state that was sent
                // for it.
                boolean[] status = msg.getData().getBooleanArray("status");
                LinearLayout mSwitchPanel = ((LinearLayout) mLightPanel.getChildAt(0));
                for (int x = 0; x < status.length; x++) {
                    CheckBox mLightSwitch = (CheckBox) mSwitchPanel.getChildAt(x);
                    mLightSwitch.setChecked(!status[x]);
                }
                UIHelper.ToastMessage(mContext,(String) msg.obj);
                break;
            case ERROR:
                mLoading.dismiss();
                // show error message
                UIHelper.ToastMessage(mContext,(String) msg.obj);
                break;
            // Shared by both requests; after a switch change times out, the switches are left as
            // clicked.
            case TIMEOUT:
                mLoading.dismiss();
                // show error message
                UIHelper.ToastMessage(mContext,R.string.loading_time_out);
                break;
            default:
                break;
            }
        }
    };
}
