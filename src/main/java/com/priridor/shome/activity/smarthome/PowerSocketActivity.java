/*
 * Controls one power socket whose id and title come from the launching intent. loadStatus fetches
 * its on/off state when the screen opens. Each click on the CheckBox sends the new state through
 * openOrClosePowerSocket. Callbacks post messages to mHandler, which sets the box and dismisses
 * the loading dialog. A refused change unchecks or rechecks the box.
 */
package com.priridor.shome.activity.smarthome;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.DeviceControllerAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import org.json.JSONObject;

/**
 * 插座控制类
 */
@SuppressLint("HandlerLeak")
public class PowerSocketActivity extends FrameTitleActivity implements OnClickListener {

    /**
     * Message codes for mHandler. The load success code comes only from loadStatus and
     * OPEN_POWER_SOCKET_ERROR only from openOrClosePowerSocket.
     */
    private static final byte LOAD_POWER_SOCKET_STATUS_SUCCESS = 1;
    private static final byte OPEN_POWER_SOCKET_ERROR = 2;
    private static final byte ERROR = 118;
    private static final byte TIMEOUT = 119;

    private View rootView;
    private LoadingDialog mLoading;
    private CheckBox mSocketSwitch;
    
    private int id;
    private String name;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = mInflater.inflate(R.layout.shome_power_socket_controller, null);
        setMyContentView(rootView);

        id = getIntent().getIntExtra("id", 0);
        name = getIntent().getStringExtra("name");
        initView();
        // Runs after initView because the reply is applied to mSocketSwitch, which initView looks
        // up.
        loadStatus(id);
    }

    private void initView() {
        
        titleView.title.setText(name);
        titleView.setLeftButtonString(R.string.back);
        titleView.setRightButtonVisable(View.GONE);

        // set onclick action
        titleView.setLeftButtonOnClickListener(this);
        mLoading = new LoadingDialog(mContext);
        mSocketSwitch = (CheckBox) rootView.findViewById(R.id.shome_power_socket_switch);
        mSocketSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox has already toggled when onClick runs, so isChecked is the
                // requested state.
                openOrClosePowerSocket(id, ((CheckBox)v).isChecked());
            }
        });
    }

    /**
     * load socket switch status
     * 
     * @param id
     */
    private void loadStatus(int id) {
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
            @Override
            public void onResult(SimpleData model) throws Exception {
                Message msg = mHandler.obtainMessage();
                if (model.isSuccess()) {
                    // The JSON is parsed inside the callback; if the constructor throws, onResult
                    // exits before sendToTarget and no handler case runs.
                    JSONObject result = new JSONObject(model.getJSON());
                    msg.what = LOAD_POWER_SOCKET_STATUS_SUCCESS;
                    // "open" defaults to 0, and any nonzero value later checks the box.
                    msg.arg1 = result.optInt("open", 0);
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
        // Dismissed by the load success, ERROR or TIMEOUT case.
        mLoading.show();
        DeviceControllerAction.powerSocketStatus(id, callback);
    }

    /**
     * open or close power socket
     * 
     * @param id
     * @param status
     */
    private void openOrClosePowerSocket(int id, final boolean status) {
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

            @Override
            public void onResult(SimpleData model) throws Exception {
                // On success no code is set, so the message keeps what 0, which the handler
                // ignores.
                Message msg = mHandler.obtainMessage();
                if (!model.isSuccess()) {
                    msg.what = OPEN_POWER_SOCKET_ERROR;
                    // The requested state is packed as 1 or 0 so the handler can invert it.
                    msg.arg1 = status ? 1 : 0;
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
        DeviceControllerAction.powerSocketOpt(id, status, callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            finish();
            break;
        }
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // load power socket status success
            case LOAD_POWER_SOCKET_STATUS_SUCCESS:
                mLoading.dismiss();
                mSocketSwitch.setChecked(msg.arg1 != 0);
                break;
                // open power socket error
            case OPEN_POWER_SOCKET_ERROR:
                // Example: the user turned the socket on, so arg1 is 1, status is true and the box
                // is unchecked again. No toast is shown here.
                boolean status = msg.arg1 == 0 ? false : true;
                mSocketSwitch.setChecked(!status);
                break;
            case ERROR:
                mLoading.dismiss();
                // show error message
                UIHelper.ToastMessage(mContext,(String) msg.obj);
                break;
            // After a failed toggle times out, the box is left as clicked.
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
