/*
 * Shows and edits a home's automatic environment settings: a temperature/humidity range pair and
 * an air-quality/particle range pair, each switched on by its own checkbox. onCreate builds the
 * views, then reads the home id and city code and asks the server for the saved settings. Server
 * callbacks run off the UI thread and only post codes to mHandler, which fills the fields, shows
 * toasts or closes the screen. The finish button validates only the fields of the enabled groups
 * and sends one save request with zeros for disabled groups.
 */
package com.priridor.shome.activity.env;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.EnvironmentAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import org.json.JSONObject;

/**
 * The Handler is an anonymous inner class holding this activity, which the lint check would
 * otherwise flag.
 */
@SuppressLint("HandlerLeak")
public class EnvMonitorSiteActivity extends FrameTitleActivity implements View.OnClickListener {

    /**
     * Each checkbox both marks its group as enabled for saving and shows or hides that group's
     * input layout.
     */
    private CheckBox mAutoTempAndHumi;
    private CheckBox mAutoAir;
    private View mAutoTempAndHumiLayout;
    private View mAutoAirLayout;

    /**
     * Start and end boxes for each range; values are parsed as floats only when their group is
     * enabled.
     */
    private EditTextSupport mTempStart;
    private EditTextSupport mTempEnd;
    private EditTextSupport mHumidityStart;
    private EditTextSupport mHumidityEnd;
    private EditTextSupport mAirQualityStart;
    private EditTextSupport mAirQualityEnd;
    private EditTextSupport mAirGrainStart;
    private EditTextSupport mAirGrainEnd;

    private View rootView;
    private LoadingDialog mLoading;
    /**
     * Taken from the application's current home in initData and sent with both the load and the
     * save request.
     */
    private int homeId;
    /**
     * Read from the launching intent's "cityId" extra, 0 when absent, and sent to the server as a
     * string.
     */
    private int cityCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = mInflater.inflate(R.layout.env_monitor_site_layout, null);
        setMyContentView(rootView);
        // initView must run first: initData starts the load, which shows mLoading and later fills
        // views that initView looks up.
        initView();
        initData();
    }

    private void initView() {
        titleView.setLeftButtonString(R.string.back);
        titleView.setRightButtonString(R.string.finish);
        titleView.setTitleString(R.string.env_monitor_site_title);

        titleView.setLeftButtonOnClickListener(this);
        titleView.setRightButtonOnClickListener(this);

        mAutoTempAndHumi = (CheckBox) rootView.findViewById(R.id.env_monitor_site_auto_temp);
        // Toggling the box shows or hides its layout, whether the user taps it or the load result
        // calls setChecked.
        mAutoTempAndHumi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAutoTempAndHumiLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        mAutoAir = (CheckBox) rootView.findViewById(R.id.env_monitor_site_auto_air);
        mAutoAir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAutoAirLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Assigned after the listeners are set, which is fine because the listeners run only on a
        // later check change.
        mAutoTempAndHumiLayout = rootView.findViewById(R.id.env_monitor_site_auto_temp_layout);
        mAutoAirLayout = rootView.findViewById(R.id.env_monitor_site_auto_air_layout);

        mTempStart = (EditTextSupport) rootView.findViewById(R.id.env_monitor_site_auto_temp_start);
        mTempEnd = (EditTextSupport) rootView.findViewById(R.id.env_monitor_site_auto_temp_end);
        mHumidityStart = (EditTextSupport) rootView.findViewById(R.id.env_monitor_site_auto_humi_start);
        mHumidityEnd = (EditTextSupport) rootView.findViewById(R.id.env_monitor_site_auto_humi_end);
        mAirQualityStart = (EditTextSupport) rootView.findViewById(R.id.env_monitor_site_auto_air_start);
        mAirQualityEnd = (EditTextSupport) rootView.findViewById(R.id.env_monitor_site_auto_air_end);
        mAirGrainStart = (EditTextSupport) rootView.findViewById(R.id.env_monitor_site_auto_grain_start);
        mAirGrainEnd = (EditTextSupport) rootView.findViewById(R.id.env_monitor_site_auto_grain_end);

        mLoading = new LoadingDialog(mContext);
    }

    private void initData() {
        homeId = ((AppContext) getApplication()).getUserHome().getHomeId();

        cityCode = getIntent().getIntExtra("cityId", 0);

        loadEnvSiteInfo(homeId);
    }

    /**
     * Message codes that the server callbacks post to mHandler; any other code is ignored.
     */
    private static final byte LOAD_SITE_SUCCESS = 0x01;

    private static final byte AUTO_SITE_SUCCESS = 0x02;

    private static final byte ERROR = 0x76;

    private static final byte TIMEOUT = 0x77;

    /**
     * Created with the activity on the UI thread, so every branch can touch views and the dialog;
     * every handled branch dismisses mLoading first.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case LOAD_SITE_SUCCESS:
                mLoading.dismiss();
                // For a successful load, msg.obj holds the JSONObject from
                // SimpleData.getSingleObject(); optString returns an empty string for a missing
                // key.
                JSONObject jsonObj = (JSONObject) msg.obj;
                String startTem = jsonObj.optString("startTem");
                String endTem = jsonObj.optString("endTem");

                String startPm = jsonObj.optString("startPm");
                String endPm = jsonObj.optString("endPm");
                String startAir = jsonObj.optString("startAir");
                String endAir = jsonObj.optString("endAir");
                String startHumidness = jsonObj.optString("startHumidness");
                String endHumidness = jsonObj.optString("endHumidness");
                int temperature = jsonObj.optInt("temperature", 0);
                int air = jsonObj.optInt("air", 0);

                // A value is shown only if ValidatorUtils.notEmpty accepts it; otherwise the box
                // is cleared.
                mTempStart.setText(ValidatorUtils.notEmpty(startTem) ? startTem : "");
                mTempEnd.setText(ValidatorUtils.notEmpty(endTem) ? endTem : "");

                // The "startPm"/"endPm" pair fills the humidity boxes and
                // "startHumidness"/"endHumidness" fills the particle boxes; saving reads those
                // same boxes back into the same argument names, so each pair returns under the key
                // it came from.
                mHumidityStart.setText(ValidatorUtils.notEmpty(startPm) ? startPm : "");
                mHumidityEnd.setText(ValidatorUtils.notEmpty(endPm) ? endPm : "");

                mAirQualityStart.setText(ValidatorUtils.notEmpty(startAir) ? startAir : "");
                mAirQualityEnd.setText(ValidatorUtils.notEmpty(endAir) ? endAir : "");

                mAirGrainStart.setText(ValidatorUtils.notEmpty(startHumidness) ? startHumidness : "");
                mAirGrainEnd.setText(ValidatorUtils.notEmpty(endHumidness) ? endHumidness : "");

                // Any non-zero flag checks the box. For example temperature 1 and air 0 checks
                // only the first box; if the air box was already unchecked, no change event fires
                // and its layout keeps its XML visibility.
                mAutoTempAndHumi.setChecked(temperature != 0);
                mAutoAir.setChecked(air != 0);
                break;
            
                case AUTO_SITE_SUCCESS:
                    mLoading.dismiss();
                    UIHelper.ToastMessage(mContext,(String)msg.obj);
                    // RESULT_OK tells the caller the save succeeded before the screen closes.
                    setResult(RESULT_OK);
                    finish();
                    break;

            case ERROR:
                mLoading.dismiss();
                // The activity stays open so the user can correct the values and try again.
                UIHelper.ToastMessage(mContext, (String) msg.obj);
                break;
            case TIMEOUT:
                mLoading.dismiss();
                UIHelper.ToastMessage(mContext, R.string.loading_time_out);
                break;
            default:
                break;
            }
        }
    };

    /**
     * 加载空气站点信息
     * 
     * @param homeId
     */
    @SuppressWarnings("unchecked")
    private void loadEnvSiteInfo(int homeId) {
        // Posts LOAD_SITE_SUCCESS with the settings object, or ERROR with the server's message; an
        // idle connection posts TIMEOUT.
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

            @Override
            public void onResult(SimpleData model) throws Exception {
                Message msg = mHandler.obtainMessage();

                if (model.isSuccess()) {
                    msg.what = LOAD_SITE_SUCCESS;
                    msg.obj = model.getSingleObject();
                } else {
                    msg.what = ERROR;
                    msg.obj = model.getMessage();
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

        mLoading.show();
        // The dialog is shown before the request so that whichever callback fires has something to
        // dismiss.
        EnvironmentAction.findAutoSettingInfo(homeId, callback);
    }

    /**
     * 保存空气站点信息
     */
    @SuppressWarnings("unchecked")
    private void saveSiteInfo(int temperature, float start_tem, float end_tem, float start_pm, float end_pm,
            int air, float start_air, float end_air, float start_humidness, float end_humidness) {
        // On a save both outcomes carry the server message, so the toast shows it after success or
        // failure.
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

            @Override
            public void onResult(SimpleData model) throws Exception {
                Message msg = mHandler.obtainMessage();
                msg.what = model.isSuccess() ? AUTO_SITE_SUCCESS : ERROR ;
                msg.obj = model.getMessage();
                msg.sendToTarget();
            }

            @Override
            public void readerOrWriterIdleHandler() {
                Message msg = mHandler.obtainMessage();
                msg.what = TIMEOUT;
                msg.sendToTarget();
            }
        };

        mLoading.show();
        // The argument order differs from saveSiteInfo: the air pair comes before the pm pair, and
        // the humidness pair and the city code come last.
        EnvironmentAction.autoSettingInfo(homeId, temperature, start_tem, end_tem, air, start_air, end_air,
                start_pm, end_pm, start_humidness, end_humidness, String.valueOf(cityCode), callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            finish();
            break;

        case R.id.right_button:
            // The four branches cover every checkbox combination and send flags (1,1), (1,0),
            // (0,1) or (0,0) for temperature and air.
            if (mAutoTempAndHumi.isChecked() && mAutoAir.isChecked()) {
                // If any box fails validate(), no request is sent and the dialog stays hidden.
                if (mTempStart.validate() && mTempEnd.validate() && 
                        mHumidityStart.validate() && mHumidityEnd.validate() &&
                        mAirQualityStart .validate() && mAirQualityEnd.validate() && 
                        mAirGrainStart.validate() && mAirGrainEnd.validate()) {
                    // Parsing relies on validate() having accepted the text; a string parseFloat
                    // cannot read would throw NumberFormatException here.
                    float start_tem = Float.parseFloat(mTempStart.getText().toString());
                    float end_tem = Float.parseFloat(mTempEnd.getText().toString());

                    float start_pm = Float.parseFloat(mHumidityStart.getText().toString());
                    float end_pm = Float.parseFloat(mHumidityEnd.getText().toString());
                    
                    float start_air = Float.parseFloat(mAirQualityStart.getText().toString());
                    float end_air = Float.parseFloat(mAirQualityEnd.getText().toString());

                    float start_humidness = Float.parseFloat(mAirGrainStart.getText().toString());
                    float end_humidness = Float.parseFloat(mAirGrainEnd.getText().toString());
                    
                    // Both flags are 1 and all eight values come from the form.
                    saveSiteInfo(1, start_tem, end_tem, start_pm, end_pm, 1,
                            start_air, end_air, start_humidness, end_humidness);
                }
            } else if (mAutoTempAndHumi.isChecked()) {
                if (mTempStart.validate() && mTempEnd.validate() && 
                        mHumidityStart.validate() && mHumidityEnd.validate()) {
                    float start_tem = Float.parseFloat(mTempStart.getText().toString());
                    float end_tem = Float.parseFloat(mTempEnd.getText().toString());

                    float start_pm = Float.parseFloat(mHumidityStart.getText().toString());
                    float end_pm = Float.parseFloat(mHumidityEnd.getText().toString());
                    // Only the temperature/humidity group is sent; the air flag and its four
                    // values are 0, and the air boxes are not validated.
                    saveSiteInfo(1, start_tem, end_tem, start_pm,
                                end_pm, 0,
                                0, 0, 0, 0);
                }
            } else if (mAutoAir.isChecked()) {
                if (mAirQualityStart.validate() && mAirQualityEnd.validate() && 
                        mAirGrainStart.validate() && mAirGrainEnd.validate()) {
                    float start_air = Float.parseFloat(mAirQualityStart.getText().toString());
                    float end_air = Float.parseFloat(mAirQualityEnd.getText().toString());

                    float start_humidness = Float.parseFloat(mAirGrainStart.getText().toString());
                    float end_humidness = Float.parseFloat(mAirGrainEnd.getText().toString());
                    // Only the air/particle group is sent with flag 1; the temperature group goes
                    // as 0 with zero values.
                    saveSiteInfo(0, 0, 0,
                            0, 0, 1,
                            start_air, end_air, start_humidness, end_humidness);
                }
            } else {
                // neither automatic mode is enabled
                saveSiteInfo(0, 0, 0,
                        0, 0, 0,
                        0, 0, 0, 0);
            }
            // With neither box checked, no field is validated and the request turns both automatic
            // modes off.
            break;

        default:
            break;
        }
    }
}
