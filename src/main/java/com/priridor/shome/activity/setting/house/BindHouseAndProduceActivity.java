/*
 * Lets the user create a house, then bind doors, a smarthome and a property service to it, show
 * what is bound, rename items and unbind them. Saving sends the name and address through
 * HomeAction.add, and the id in the reply goes into homeId. homeId stays 0 until then and blocks
 * the door and smarthome add buttons. Each bind or unbind that succeeds calls loadHouseInfoData,
 * which fetches mcenter, smarthome and the doors and posts them to mHandler; the handler redraws
 * the rows and refills homeDoors, the list DoorListAdapter shows. Bind dialogs can fill their code
 * fields by starting CaptureActivity, and onActivityResult sends each scan by request code to the
 * dialog kept in a field, while every request shares the one mLoading dialog.
 */
package com.priridor.shome.activity.setting.house;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.activity.code.CaptureActivity;
import com.priridor.shome.api.modules.DoorAction;
import com.priridor.shome.api.modules.HomeAction;
import com.priridor.shome.api.modules.SmarthomeAction;
import com.priridor.shome.entity.Door;
import com.priridor.shome.entity.MCenter;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.DialogSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own back, save, add and remove buttons, choosing the action
 * by view id in onClick.
 */
public class BindHouseAndProduceActivity extends FrameTitleActivity implements View.OnClickListener {
    /**
     * Request codes for CaptureActivity. The tens digit picks the product (1 smarthome, 2 door, 3
     * property service) and the units digit picks the field (0 identity code, 1 activation code),
     * so each of the six scan buttons maps to one case in onActivityResult.
     */
    private static final int CAPTURE_SMARTHOME_IDCODE_REQUEST_CODE = 10;
    private static final int CAPTURE_SMARTHOME_ACTIVATIONCODE_REQUEST_CODE = 11;
    private static final int CAPTURE_DOOR_IDCODE_REQUEST_CODE = 20;
    private static final int CAPTURE_DOOR_ACTIVATIONCODE_REQUEST_CODE = 21;
    private static final int CAPTURE_PROPERTY_IDCODE_REQUEST_CODE = 30;
    private static final int CAPTURE_PROPERTY_ACTIVATIONCODE_REQUEST_CODE = 31;
    /**
     * Keys of the one-entry map that onActivityResult passes to refreshViewData: a dialog fills
     * its identity field for BARCODE_ID_KEY and its activation field for BARCODE_ACTIVATION_KEY.
     */
    private final static String BARCODE_ID_KEY = "idBarcode";
    private final static String BARCODE_ACTIVATION_KEY = "activationBarcode";
    private View rootView = null;
    /**
     * Server id of the house; 0 means it has not been saved yet. save sets it from the response,
     * and onClick refuses to open the door and smarthome add dialogs while it is 0.
     */
    private int homeId;
    private String homeName;
    private String homeAddress;
    private EditTextSupport mName;
    private EditTextSupport mAddress;
    private RelativeLayout mSmarthomeLayout, mPropertyLayout;
    private TextView mSmarthomeName, mPropertyName;
    private Button mSmarthomeDeleteBtn, mPropertyDeleteBtn;
    private ImageButton mDoorAddBtn, mSmarthomeAddBtn, mPropertyAddBtn;
    private ListView mDoorListView;
    /**
     * Backing list, shared by reference with mDoorListAdapter. mHandler clears and refills this
     * same list instead of assigning a new one, so the adapter keeps showing it.
     */
    private ArrayList<Door> homeDoors;
    private LoadingDialog mLoading;
    private DoorListAdapter mDoorListAdapter;
    /**
     * Message codes for mHandler. Each of the three branches dismisses mLoading first, so a
     * request that routes its outcome here always ends with the loading dialog hidden.
     */
    private static final byte TIMEOUT = 119;
    private static final byte LOAD_HOME_INFO_SUCCESS = 0x1;
    private static final byte LOAD_HOME_INFO_ERROR = 0x2;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, here the activity's
     * main thread, so the branches can touch views. On success renderViewDatas draws the mcenter
     * and smarthome values the callback has already set, then the door list is replaced and its
     * height recalculated.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_HOME_INFO_SUCCESS:
                    mLoading.dismiss();
                    renderViewDatas();
                    homeDoors.clear();
                    // msg.obj is the fresh list built in loadHouseInfoData. Its items are copied
                    // into homeDoors because the adapter holds that list, not this one.
                    homeDoors.addAll((ArrayList<Door>) msg.obj);
                    mDoorListAdapter.notifyDataSetChanged();
                    UIHelper.setListViewHeightBasedOnChildren(mDoorListView);
                    break;
                case LOAD_HOME_INFO_ERROR:
                    mLoading.dismiss();
                    // For this code msg.obj carries the server's message string rather than a
                    // list.
                    String error = (String) msg.obj;
                    UIHelper.ToastMessage(mContext, error);
                    break;
                // Posted by each readerOrWriterIdleHandler that goes through mHandler instead of
                // runOnUiThread.
                case TIMEOUT:
                    mLoading.dismiss();
                    UIHelper.ToastMessage(mContext, R.string.loading_time_out);
                    break;
            }
        }
    };
    private TextView houseManageSave;
    /**
     * The bound smarthome and property service as last loaded. When a field is null,
     * renderViewDatas shows the add button instead of the row. Only the two remove callbacks set
     * them back to null.
     */
    private Smarthome smarthome;
    private MCenter mcenter;
    /**
     * The bind dialog of each kind opened most recently, kept so onActivityResult can deliver a
     * scan to it. Opening an add dialog replaces the stored one with a new instance.
     */
    private AddDoorDialog addDoorDialog;
    private AddSmarthomeDialog addSmarthomeDialog;
    private AddPropertyServiceDialog addPropertyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and passed to setMyContentView. Every findViewById in initView
        // searches inside this root.
        rootView = mInflater.inflate(R.layout.bind_house_and_product_layout, null);
        setMyContentView(rootView);
        // One loading dialog shared by the activity's requests and by all the nested dialogs.
        mLoading = new LoadingDialog(mContext);
        initView();
    }

    /**
     * Binds views to fields, points every clickable one at onClick, and then builds the empty door
     * list. The title's left button is the back action, handled as R.id.left_button.
     */
    private void initView() {
        titleView.setRightButtonSettingVisable(View.GONE);
        titleView.setRightButtonVisable(View.GONE);
        titleView.setLeftButtonString(R.string.back);
        titleView.setTitleString(R.string.house_bind_title);
        titleView.setLeftButtonOnClickListener(this);
        mName = (EditTextSupport) rootView.findViewById(R.id.house_manage_add_name);
        mAddress = (EditTextSupport) rootView.findViewById(R.id.house_manage_add_address);
        houseManageSave = (TextView) rootView.findViewById(R.id.house_manage_save);
        houseManageSave.setOnClickListener(this);

        mDoorAddBtn = (ImageButton) rootView.findViewById(R.id.house_bind_add_door);
        mDoorAddBtn.setOnClickListener(this);
        mDoorListView = (ListView) rootView.findViewById(R.id.house_bind_door_listview);

        mSmarthomeAddBtn = (ImageButton) rootView.findViewById(R.id.house_bind_add_smarthome);
        mSmarthomeAddBtn.setOnClickListener(this);
        mSmarthomeName = (TextView) rootView.findViewById(R.id.house_bind_smarthome_name);
        mSmarthomeDeleteBtn = (Button) rootView.findViewById(R.id.house_bind_smarthome_remove);
        mSmarthomeDeleteBtn.setOnClickListener(this);

        mPropertyAddBtn = (ImageButton) rootView.findViewById(R.id.house_bind_add_property);
        mPropertyAddBtn.setOnClickListener(this);
        mPropertyName = (TextView) rootView.findViewById(R.id.house_bind_property_name);
        mPropertyDeleteBtn = (Button) rootView.findViewById(R.id.house_bind_property_remove);
        mPropertyDeleteBtn.setOnClickListener(this);

        mSmarthomeLayout = (RelativeLayout) rootView.findViewById(R.id.house_bind_smarthome_relativelayout);
        mPropertyLayout = (RelativeLayout) rootView.findViewById(R.id.house_bind_property_relativelayout);

        initViewDatas();
    }

    /**
     * Starts with an empty list and with smarthome and mcenter unset, so the first render shows
     * only the add buttons until a house is saved and loaded.
     */
    private void initViewDatas() {
        homeDoors = new ArrayList<Door>();
        mDoorListAdapter = new DoorListAdapter(homeDoors);
        mDoorListView.setAdapter(mDoorListAdapter);
        UIHelper.setListViewHeightBasedOnChildren(mDoorListView);
        renderViewDatas();
    }

    /**
     * Shows each bound item's row in place of its add button. When mcenter or smarthome is set,
     * its row shows the name, or the not_available string if the name is empty, and the add button
     * is hidden; otherwise the row is hidden and the add button shown. Called again after every
     * successful load.
     */
    private void renderViewDatas() {
        if (ValidatorUtils.notEmpty(mcenter)) {
            String name = ValidatorUtils.notEmpty(mcenter.getName()) ? mcenter.getName() : getString(R.string.not_available);
            mPropertyName.setText(name);
            mPropertyLayout.setVisibility(View.VISIBLE);
            mPropertyAddBtn.setVisibility(View.GONE);
        } else {
            mPropertyLayout.setVisibility(View.GONE);
            mPropertyAddBtn.setVisibility(View.VISIBLE);
        }
        if (ValidatorUtils.notEmpty(smarthome)) {
            String name = ValidatorUtils.notEmpty(smarthome.getName()) ? smarthome.getName() : getString(R.string.not_available);
            mSmarthomeName.setText(name);
            // The listener reads smarthome when it is clicked, not when it is set, so it uses
            // whatever object the field holds at that moment.
            mSmarthomeName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModifySmarthomeDialog dialog = new ModifySmarthomeDialog(mContext, smarthome.getId(), smarthome.getName());
                    dialog.show();
                }
            });
            mSmarthomeLayout.setVisibility(View.VISIBLE);
            mSmarthomeAddBtn.setVisibility(View.GONE);
        } else {
            mSmarthomeLayout.setVisibility(View.GONE);
            mSmarthomeAddBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows mLoading and requests the house identified by homeId. The callback parses the single
     * object: 'mcenter' and 'smartHome' replace their fields only when present, and 'doors'
     * becomes a new list. The result goes to mHandler as LOAD_HOME_INFO_SUCCESS, or as
     * LOAD_HOME_INFO_ERROR with the server message.
     */
    private void loadHouseInfoData() {
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
            @Override
            public void onResult(SimpleData model) throws Exception {
                // obtainMessage takes a pooled Message that already targets mHandler, so
                // sendToTarget needs no handler argument.
                Message msg = mHandler.obtainMessage();
                if (model.isSuccess()) {
                    JSONObject singleObject = model.getSingleObject();
                    JSONObject jsonMcenter = singleObject.optJSONObject("mcenter");
                    // An absent key leaves the old value in place. That is why the remove
                    // callbacks clear their field themselves.
                    if (ValidatorUtils.notEmpty(jsonMcenter)) {
                        mcenter = MCenter.jsonTransformBean(jsonMcenter);
                    }
                    JSONObject jsonSmarthome = singleObject.optJSONObject("smartHome");
                    if (ValidatorUtils.notEmpty(jsonSmarthome)) {
                        // optInt and optString fall back to 0 and an empty string when a key is
                        // missing.
                        smarthome = new Smarthome(jsonSmarthome.optInt("id"), jsonSmarthome.optString("name"));
                    }
                    // The doors go into a new list, which the handler copies into homeDoors on the
                    // main thread.
                    ArrayList<Door> loaded = new ArrayList<Door>();
                    JSONArray jsonDoors = singleObject.optJSONArray("doors");
                    for (int i = 0; i < jsonDoors.length(); i++) {
                        loaded.add(Door.jsonTransformBean(jsonDoors.getJSONObject(i)));
                    }
                    msg.what = LOAD_HOME_INFO_SUCCESS;
                    msg.obj = loaded;
                } else {
                    msg.what = LOAD_HOME_INFO_ERROR;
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
        // Shown before the request is sent; one of the handler's three branches hides it.
        mLoading.show();
        HomeAction.loadHomeInfo(homeId, callback);
    }

    /**
     * Creates the house from the form values. On success the returned id becomes homeId and the
     * save button is hidden, so the same form cannot create a second house. loadHouseInfoData is
     * then called while mLoading is still shown, so the handler branch is what finally hides it.
     */
    private void save(final String name, final String address) {
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
            @Override
            public void onResult(final SimpleData model) throws Exception {
                // This callback changes views and fields directly, so its work is wrapped in
                // runOnUiThread instead of going through mHandler.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (model.isSuccess()) {
                            try {
                                // Example: a response whose single object is {"id": 5} sets homeId
                                // to 5. After that the add door and add smarthome buttons open
                                // their dialogs instead of toasting bind_house_not_found_msg.
                                homeId = model.getSingleObject().getInt("id");
                                homeName = name;
                                homeAddress = address;
                                houseManageSave.setVisibility(View.GONE);
                                loadHouseInfoData();
                            } catch (JSONException e) {
                            }
                        } else
                            mLoading.dismiss();
                        // This toast sits outside the if/else, so the server message appears after
                        // success as well as after failure.
                        UIHelper.ToastMessage(mContext, model.getMessage());
                    }
                });
            }

            @Override
            public void readerOrWriterIdleHandler() throws Exception {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mLoading.dismiss();
                        UIHelper.ToastMessage(mContext, R.string.loading_time_out);
                    }
                });
            }
        };
        // The API takes the address before the name, the reverse of this method's parameter order.
        HomeAction.add(address, name, callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.house_manage_save:
                // && stops at the first false, so the address is not validated when the name
                // fails. mLoading is shown only once both pass.
                if (mName.validate() && mAddress.validate()) {
                    mLoading.show();
                this.save(mName.getText().toString(), mAddress.getText().toString());}
                break;
            case R.id.house_bind_add_door:
                // A homeId of 0 means the house has not been saved yet, so there is nothing to
                // bind a door to.
                if (homeId != 0) {
                    this.addDoorDialog = new AddDoorDialog(mContext);
                    this.addDoorDialog.show();
                } else
                    UIHelper.ToastMessage(mContext, R.string.bind_house_not_found_msg);
                break;
            case R.id.house_bind_add_smarthome:
                if (homeId != 0) {
                    this.addSmarthomeDialog = new AddSmarthomeDialog(mContext);
                    this.addSmarthomeDialog.show();
                } else
                    UIHelper.ToastMessage(mContext, R.string.bind_house_not_found_msg);
                break;
            case R.id.house_bind_smarthome_remove:
                // Both remove actions ask for confirmation first. smarthome.getId() is read only
                // when the user confirms.
                UIHelper.buildSimpleAlertDialog(mContext, getString(R.string.house_bind_smarthome_remove_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeSmarthomeApi(smarthome.getId());
                    }
                }).show();
                break;
            case R.id.house_bind_add_property:
                // A new dialog each time. This field is where onActivityResult delivers
                // property-service scans.
                addPropertyDialog = new AddPropertyServiceDialog(mContext);
                addPropertyDialog.show();
                break;
            case R.id.house_bind_property_remove:
                UIHelper.buildSimpleAlertDialog(mContext, getString(R.string.house_bind_property_remove_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Passes the activity's homeId. Inside unbindPropertyApi the parameter
                        // shadows the field and carries the same value.
                        unbindPropertyApi(homeId);
                    }
                }).show();
                break;
            // left_button is the title bar's back button, wired in initView.
            case R.id.left_button:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the smarthome by id. On success it reloads the house and clears smarthome. The
     * reload alone cannot clear the field, because loadHouseInfoData assigns smarthome only when
     * the response contains one.
     */
    private void removeSmarthomeApi(int smarthomeId) {
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
            @Override
            public void onResult(SimpleData model) throws Exception {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed here; the reload that follows shows it again until the new
                        // house info arrives.
                        mLoading.dismiss();
                        if (model.isSuccess()) {
                            loadHouseInfoData();
                            smarthome = null;
                        }
                        UIHelper.ToastMessage(mContext, model.getMessage());
                    }
                });
            }

            @Override
            public void readerOrWriterIdleHandler() throws Exception {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading.dismiss();
                        UIHelper.ToastMessage(mContext, R.string.loading_time_out);
                    }
                });
            }
        };
        mLoading.show();
        SmarthomeAction.deleteOneWithSmarthome(smarthomeId, callback);
    }

    /**
     * Unbinds the property service from the house. On success it reloads and clears mcenter, for
     * the same reason as the smarthome removal: the loader never sets mcenter to null itself.
     */
    private void unbindPropertyApi(int homeId) {
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
            @Override
            public void onResult(SimpleData model) throws Exception {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading.dismiss();
                        if (model.isSuccess()) {
                            loadHouseInfoData();
                            mcenter = null;
                        }
                        UIHelper.ToastMessage(mContext, model.getMessage());
                    }
                });
            }

            @Override
            public void readerOrWriterIdleHandler() throws Exception {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading.dismiss();
                        UIHelper.ToastMessage(mContext, R.string.loading_time_out);
                    }
                });
            }
        };
        mLoading.show();
        HomeAction.unbindPropertyService(homeId, callback);
    }

    /**
     * Turns a scan into a one-entry map keyed by the field it was taken for and hands it to the
     * matching dialog. Example: request code 21 with scan_result V builds {activationBarcode: V}
     * and calls addDoorDialog.refreshViewData, which fills only the door's activation field. Any
     * result code other than RESULT_OK, such as a cancelled scan, changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_DOOR_IDCODE_REQUEST_CODE:
                    result.put(BARCODE_ID_KEY, data.getStringExtra("scan_result"));
                    this.addDoorDialog.refreshViewData(result);
                    break;
                case CAPTURE_DOOR_ACTIVATIONCODE_REQUEST_CODE:
                    result.put(BARCODE_ACTIVATION_KEY, data.getStringExtra("scan_result"));
                    this.addDoorDialog.refreshViewData(result);
                    break;
                case CAPTURE_SMARTHOME_IDCODE_REQUEST_CODE:
                    result.put(BARCODE_ID_KEY, data.getStringExtra("scan_result"));
                    this.addSmarthomeDialog.refreshViewData(result);
                    break;
                case CAPTURE_SMARTHOME_ACTIVATIONCODE_REQUEST_CODE:
                    result.put(BARCODE_ACTIVATION_KEY, data.getStringExtra("scan_result"));
                    this.addSmarthomeDialog.refreshViewData(result);
                    break;
                case CAPTURE_PROPERTY_IDCODE_REQUEST_CODE:
                    result.put(BARCODE_ID_KEY, data.getStringExtra("scan_result"));
                    this.addPropertyDialog.refreshViewData(result);
                    break;
                case CAPTURE_PROPERTY_ACTIVATIONCODE_REQUEST_CODE:
                    result.put(BARCODE_ACTIVATION_KEY, data.getStringExtra("scan_result"));
                    this.addPropertyDialog.refreshViewData(result);
                    break;
            }
        }
    }

    /**
     * Implemented by the three bind dialogs so a map of scan results can be written into their
     * code fields.
     */
    interface DialogOnRefreshViewData {
        void refreshViewData(Map<String, Object> data);
    }

    /**
     * Collects a door name, identity code and activation code and binds the door to homeId through
     * DoorAction.bind. The two scan buttons start CaptureActivity with the door request codes, so
     * the results come back through the activity's onActivityResult.
     */
    class AddDoorDialog extends DialogSupport implements View.OnClickListener, DialogOnRefreshViewData {
        private View contentView;
        private EditTextSupport mDoorName;
        private EditTextSupport mIdCode;
        private EditTextSupport mActivedCode;
        private ImageButton mScanIdCode;
        private ImageButton mScanActivedCode;

        public AddDoorDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Dialog.onCreate runs on the first show(), so the fields exist only after the dialog
            // has been shown. Scans start only from buttons inside a shown dialog, so
            // refreshViewData finds its fields.
            contentView = getLayoutInflater().inflate(R.layout.house_bind_door_dialog, null);
            initView();
        }

        private void initView() {
            this.addLayoutContent(contentView);
            this.setTitleText(R.string.house_bind_door_title);
            this.setDialogHeight(270);
            mDoorName = (EditTextSupport) contentView.findViewById(R.id.house_bind_door_name);
            mIdCode = (EditTextSupport) contentView.findViewById(R.id.house_bind_door_id_code);
            mActivedCode = (EditTextSupport) contentView.findViewById(R.id.house_bind_door_actived_code);
            mScanIdCode = (ImageButton) contentView.findViewById(R.id.house_bind_door_id_code_scan);
            mScanIdCode.setOnClickListener(this);
            mScanActivedCode = (ImageButton) contentView.findViewById(R.id.house_bind_door_actived_code_scan);
            mScanActivedCode.setOnClickListener(this);
            // mOkButton comes from DialogSupport. Pointing it at this listener makes dialog_ok_btn
            // a case of this onClick.
            mOkButton.setOnClickListener(this);
        }

        @Override
        public void onClick(android.view.View v) {
            switch (v.getId()) {
                case R.id.dialog_ok_btn:
                    // All three fields must validate. mLoading is shown here, and the submit
                    // callback dismisses it.
                    if (mDoorName.validate() && mIdCode.validate() && mActivedCode.validate()) {
                        mLoading.show();
                        final String doorName = mDoorName.getText().toString();
                        final String code = mIdCode.getText().toString();
                        final String activationCode = mActivedCode.getText().toString();
                        submit(doorName, code, activationCode);
                    }
                    break;
                case R.id.house_bind_door_id_code_scan:
                    // Dialog has no startActivityForResult, so this call goes to the enclosing
                    // activity, and the result arrives in its onActivityResult rather than in the
                    // dialog.
                    startActivityForResult(new Intent(mContext, CaptureActivity.class), CAPTURE_DOOR_IDCODE_REQUEST_CODE);
                    break;
                case R.id.house_bind_door_actived_code_scan:
                    startActivityForResult(new Intent(mContext, CaptureActivity.class), CAPTURE_DOOR_ACTIVATIONCODE_REQUEST_CODE);
                    break;
            }
        }

        /**
         * On success closes the dialog and reloads the house so the new door appears in the list.
         * On failure the dialog stays open with the server message, keeping the typed codes. A
         * timeout goes to mHandler, which hides mLoading and also leaves the dialog open.
         */
        private void submit(String doorName, String code, String activationCode) {
            final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
                @Override
                public void onResult(final SimpleData model) throws Exception {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoading.dismiss();
                            if (model.isSuccess()) {
                                dismiss();
                                loadHouseInfoData();
                            } else {
                                UIHelper.ToastMessage(mContext, model.getMessage());
                            }
                        }
                    });
                }

                @Override
                public void readerOrWriterIdleHandler() throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIMEOUT;
                    msg.sendToTarget();
                }
            };
            // Arguments go as homeId, identity code, door name, activation code, not in this
            // method's parameter order.
            DoorAction.bind(homeId, code, doorName, activationCode, callback);
        }

        @Override
        public void refreshViewData(Map<String, Object> data) {
            if (!ValidatorUtils.isEmpty(data)) {
                if (data.containsKey(BARCODE_ID_KEY))
                    mIdCode.setText((String) data.get(BARCODE_ID_KEY));
                if (data.containsKey(BARCODE_ACTIVATION_KEY))
                    mActivedCode.setText((String) data.get(BARCODE_ACTIVATION_KEY));
            }
        }
    }

    /**
     * Same flow as AddDoorDialog, applied to a smarthome: its own layout, request codes 10 and 11,
     * and SmarthomeAction.BindSmarthome. After a successful reload smarthome is set, so the
     * smarthome row replaces its add button.
     */
    class AddSmarthomeDialog extends DialogSupport implements View.OnClickListener, DialogOnRefreshViewData {
        private View contentView;
        private EditTextSupport mSmarthomeName;
        private EditTextSupport mIdCode;
        private EditTextSupport mActivedCode;
        private ImageButton mScanIdCode;
        private ImageButton mScanActivedCode;

        public AddSmarthomeDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            contentView = getLayoutInflater().inflate(R.layout.house_bind_smarthome_dialog, null);
            initView();
        }

        private void initView() {
            this.addLayoutContent(contentView);
            this.setTitleText(R.string.house_bind_smarthome_title);
            this.setDialogHeight(270);
            mSmarthomeName = (EditTextSupport) contentView.findViewById(R.id.house_bind_smarthome_name);
            mIdCode = (EditTextSupport) contentView.findViewById(R.id.house_bind_smarthome_id_code);
            mActivedCode = (EditTextSupport) contentView.findViewById(R.id.house_bind_smarthome_actived_code);
            mScanIdCode = (ImageButton) contentView.findViewById(R.id.house_bind_smarthome_id_code_scan);
            mScanIdCode.setOnClickListener(this);
            mScanActivedCode = (ImageButton) contentView.findViewById(R.id.house_bind_smarthome_actived_code_scan);
            mScanActivedCode.setOnClickListener(this);
            mOkButton.setOnClickListener(this);
        }

        @Override
        public void onClick(android.view.View v) {
            switch (v.getId()) {
                case R.id.dialog_ok_btn:
                    // The name, identity code and activation code must all validate before the
                    // request is sent.
                    if (mSmarthomeName.validate() && mIdCode.validate() && mActivedCode.validate()) {
                        mLoading.show();
                        final String name = mSmarthomeName.getText().toString();
                        final String code = mIdCode.getText().toString();
                        final String activationCode = mActivedCode.getText().toString();
                        submit(name, code, activationCode);
                    }
                    break;
                case R.id.house_bind_smarthome_id_code_scan:
                    startActivityForResult(new Intent(mContext, CaptureActivity.class), CAPTURE_SMARTHOME_IDCODE_REQUEST_CODE);
                    break;
                case R.id.house_bind_smarthome_actived_code_scan:
                    startActivityForResult(new Intent(mContext, CaptureActivity.class), CAPTURE_SMARTHOME_ACTIVATIONCODE_REQUEST_CODE);
                    break;
            }
        }

        private void submit(String name, String code, String activationCode) {
            final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
                @Override
                public void onResult(final SimpleData model) throws Exception {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoading.dismiss();
                            if (model.isSuccess()) {
                                // Inside the inner class dismiss() resolves to the dialog's own
                                // method, so only the bind dialog closes.
                                dismiss();
                                loadHouseInfoData();
                            } else {
                                UIHelper.ToastMessage(mContext, model.getMessage());
                            }
                        }
                    });
                }

                @Override
                public void readerOrWriterIdleHandler() throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIMEOUT;
                    msg.sendToTarget();
                }
            };
            // Arguments go as homeId, name, identity code, activation code.
            SmarthomeAction.BindSmarthome(homeId, name, code, activationCode, callback);
        }

        @Override
        public void refreshViewData(Map<String, Object> data) {
            if (!ValidatorUtils.isEmpty(data)) {
                if (data.containsKey(BARCODE_ID_KEY))
                    mIdCode.setText((String) data.get(BARCODE_ID_KEY));
                if (data.containsKey(BARCODE_ACTIVATION_KEY))
                    mActivedCode.setText((String) data.get(BARCODE_ACTIVATION_KEY));
            }
        }
    }

    /**
     * Binds a property service with an identity code and an activation code, with no name field. A
     * successful reload sets mcenter, so the property row replaces its add button. Scans use
     * request codes 30 and 31.
     */
    class AddPropertyServiceDialog extends DialogSupport implements View.OnClickListener, DialogOnRefreshViewData {
        private View contentView;
        private EditTextSupport mIdCode;
        private EditTextSupport mActivedCode;
        private ImageButton mScanIdCode;
        private ImageButton mScanActivedCode;

        public AddPropertyServiceDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            contentView = getLayoutInflater().inflate(R.layout.house_bind_property_dialog, null);
            initView();
        }

        private void initView() {
            this.addLayoutContent(contentView);
            this.setTitleText(R.string.house_bind_property_title);
            this.setDialogHeight(220);
            mIdCode = (EditTextSupport) contentView.findViewById(R.id.house_bind_property_id_code);
            mActivedCode = (EditTextSupport) contentView.findViewById(R.id.house_bind_property_actived_code);
            mScanIdCode = (ImageButton) contentView.findViewById(R.id.house_bind_property_id_code_scan);
            mScanIdCode.setOnClickListener(this);
            mScanActivedCode = (ImageButton) contentView.findViewById(R.id.house_bind_property_actived_code_scan);
            mScanActivedCode.setOnClickListener(this);
            mOkButton.setOnClickListener(this);
        }

        private void submit(String code, String activationCode) {
            final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
                @Override
                public void onResult(final SimpleData model) throws Exception {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoading.dismiss();
                            if (model.isSuccess()) {
                                dismiss();
                                loadHouseInfoData();
                            } else {
                                UIHelper.ToastMessage(mContext, model.getMessage());
                            }
                        }
                    });
                }

                @Override
                public void readerOrWriterIdleHandler() throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIMEOUT;
                    msg.sendToTarget();
                }
            };
            // Sends homeId as it stands when OK is pressed.
            HomeAction.bindPropertyService(homeId, code, activationCode, callback);
        }

        @Override
        public void refreshViewData(Map<String, Object> data) {
            if (!ValidatorUtils.isEmpty(data)) {
                if (data.containsKey(BARCODE_ID_KEY))
                    mIdCode.setText((String) data.get(BARCODE_ID_KEY));
                if (data.containsKey(BARCODE_ACTIVATION_KEY))
                    mActivedCode.setText((String) data.get(BARCODE_ACTIVATION_KEY));
            }
        }

        @Override
        public void onClick(android.view.View v) {
            switch (v.getId()) {
                case R.id.dialog_ok_btn:
                    // Both codes must validate before mLoading is shown and the request goes out.
                    if (mIdCode.validate() && mActivedCode.validate()) {
                        mLoading.show();
                        final String code = mIdCode.getText().toString();
                        final String activationCode = mActivedCode.getText().toString();
                        submit(code, activationCode);
                    }
                    break;
                case R.id.house_bind_property_id_code_scan:
                    startActivityForResult(new Intent(mContext, CaptureActivity.class), CAPTURE_PROPERTY_IDCODE_REQUEST_CODE);
                    break;
                case R.id.house_bind_property_actived_code_scan:
                    startActivityForResult(new Intent(mContext, CaptureActivity.class), CAPTURE_PROPERTY_ACTIVATIONCODE_REQUEST_CODE);
                    break;
            }
        }
    }

    /**
     * Lists the house's doors from the list it was given, which is homeDoors. Tapping a row opens
     * ModifyDoorDialog; its remove button asks for confirmation and then unbinds the door.
     */
    class DoorListAdapter extends BaseAdapter {
        private ArrayList<Door> datas;

        DoorListAdapter(ArrayList<Door> datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            // Reads the shared list, so after mHandler refills homeDoors, notifyDataSetChanged
            // makes the new size visible.
            return datas.size();
        }

        @Override
        public Door getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id. Door ids are read from the Door object
            // whenever a request needs one.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DoorItemView itemView;
            // Inflates a row only when no recycled view is offered, and keeps its two child views
            // in a DoorItemView tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.house_bind_door_item, parent, false);
                itemView = new DoorItemView();
                itemView.mName = (TextView) convertView.findViewById(R.id.house_bind_door_item_name);
                itemView.mDelete = (Button) convertView.findViewById(R.id.house_bind_door_item_remove);
                convertView.setTag(itemView);
            } else
                itemView = (DoorItemView) convertView.getTag();
            // Set on every bind, so a recycled view acts on the door it now shows.
            itemView.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIHelper.buildSimpleAlertDialog(mContext, getString(R.string.house_bind_door_remove_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // getItem(position) is evaluated when the user confirms, against the
                            // list as it stands then.
                            unbindDoor(getItem(position).getId());
                        }
                    }).show();
                }
            });
            // Also set on every bind, since position is captured per call.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModifyDoorDialog dialog = new ModifyDoorDialog(mContext, position);
                    dialog.show();
                }
            });
            // The name is set on every bind, whether the row is new or recycled.
            itemView.mName.setText(getItem(position).getDoorName());
            return convertView;
        }

        /**
         * Shows mLoading, unbinds the door by id and, on success, reloads the house, which
         * rebuilds homeDoors without that door. A failure only shows the server message.
         */
        private void unbindDoor(int doorId) {
            final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
                @Override
                public void onResult(final SimpleData model) throws Exception {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoading.dismiss();
                            if (model.isSuccess()) {
                                loadHouseInfoData();
                            } else {
                                UIHelper.ToastMessage(mContext, model.getMessage());
                            }
                        }
                    });
                }

                @Override
                public void readerOrWriterIdleHandler() throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIMEOUT;
                    msg.sendToTarget();
                }
            };
            mLoading.show();
            DoorAction.unbind(doorId, callback);
        }

        /**
         * View holder stored in each row's tag.
         */
        class DoorItemView {
            TextView mName;
            Button mDelete;
        }

        /**
         * Renames one door. The position and the Door at that position are fixed when the dialog
         * is created. The request uses door.getId(); on success the new name is written into
         * getItem(position) and the list redrawn, with no reload.
         */
        class ModifyDoorDialog extends DialogSupport implements View.OnClickListener {
            private View contentView;
            private TextView mOldName;
            private EditTextSupport mNewName;
            private Door door;
            private int position;

            public ModifyDoorDialog(Context context, int position) {
                super(context);
                this.position = position;
                this.door = getItem(position);
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                contentView = getLayoutInflater().inflate(R.layout.house_bind_modify_item_dialog, null);
                initView();
            }

            private void initView() {
                this.addLayoutContent(contentView);
                this.setTitleText(R.string.house_bind_modify_door_title);
                this.setDialogHeight(200);
                mOldName = (TextView) contentView.findViewById(R.id.house_bind_modify_item_old_name);
                // door is the object captured in the constructor, so the old name shown is its
                // name at that time.
                mOldName.setText(this.door.getDoorName());
                mNewName = (EditTextSupport) contentView.findViewById(R.id.house_bind_modify_item_new_name);
                mOkButton.setOnClickListener(this);
            }

            @Override
            public void onClick(android.view.View v) {
                switch (v.getId()) {
                    case R.id.dialog_ok_btn:
                        if (mNewName.validate()) {
                            mLoading.show();
                            final String doorName = mNewName.getText().toString();
                            submit(doorName);
                        }
                        break;
                }
            }

            private void submit(final String doorName) {
                final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
                    @Override
                    public void onResult(final SimpleData model) throws Exception {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoading.dismiss();
                                if (model.isSuccess()) {
                                    dismiss();
                                    // A local update is enough: the adapter draws rows from
                                    // homeDoors, so notifyDataSetChanged shows the new name
                                    // without asking the server.
                                    getItem(position).setDoorName(doorName);
                                    notifyDataSetChanged();
                                } else {
                                    UIHelper.ToastMessage(mContext, model.getMessage());
                                }
                            }
                        });
                    }

                    @Override
                    public void readerOrWriterIdleHandler() throws Exception {
                        Message msg = mHandler.obtainMessage();
                        msg.what = TIMEOUT;
                        msg.sendToTarget();
                    }
                };
                DoorAction.update(door.getId(), doorName, callback);
            }
        }
    }

    /**
     * Edits the house name and address through HomeAction.update. The name field starts with the
     * constructor's value. If the typed values equal the originals, the dialog just closes. On
     * success it closes and shows the message, without reloading and without touching homeName or
     * homeAddress.
     */
    private class ModifyHouseDialog extends DialogSupport {
        private View contentView;
        private EditTextSupport mName;
        private EditTextSupport mAddress;
        private String name;
        private String address;

        public ModifyHouseDialog(Context context, String name, String address) {
            super(context);
            this.name = name;
            this.address = address;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            contentView = getLayoutInflater().inflate(R.layout.house_bind_modify_dialog, null);
            initView();
        }

        private void initView() {
            this.addLayoutContent(contentView);
            this.setTitleText(R.string.house_bind_modify_title);
            this.setDialogHeight(200);
            mName = (EditTextSupport) contentView.findViewById(R.id.dialog_house_name);
            // Only the name is filled in. The address field starts as the layout provides it, and
            // the empty-address rule below then keeps the old address.
            mName.setText(this.name);
            mAddress = (EditTextSupport) contentView.findViewById(R.id.dialog_house_address);
            mOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String homeName = mName.getText().toString();
                    final String homeAddress = mAddress.getText().toString();
                    // Example: for a dialog built with ("Home", "A"), pressing OK with name "Home"
                    // and address "A" closes the dialog and sends nothing.
                    if (homeName.equals(ModifyHouseDialog.this.name) && homeAddress.equals(ModifyHouseDialog.this.address))
                        ModifyHouseDialog.this.dismiss();
                    else {
                        // Validation runs only when something has changed. mLoading is shown just
                        // before the request.
                        if (mName.validate() && mAddress.validate()) {
                            mLoading.show();
                            // an empty address keeps the previous one
                            ModifyHouseDialog.this.submit(homeName, ValidatorUtils.isEmpty(homeAddress) ? ModifyHouseDialog.this.address : homeAddress);
                        }
                    }
                }
            });
        }

        private void submit(String homeName, String address) {
            final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
                @Override
                public void onResult(final SimpleData model) throws Exception {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoading.dismiss();
                            if (model.isSuccess()) {
                                dismiss();
                            }
                            UIHelper.ToastMessage(mContext, model.getMessage());
                        }
                    });
                }

                @Override
                public void readerOrWriterIdleHandler() throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIMEOUT;
                    msg.sendToTarget();
                }
            };
            // Arguments go as homeId, address, name.
            HomeAction.update(homeId, address, homeName, callback);
        }
    }

    /**
     * Renames the smarthome with the given id and shows its old name for reference. On success it
     * sets the activity's mSmarthomeName text directly instead of reloading.
     */
    private class ModifySmarthomeDialog extends DialogSupport implements View.OnClickListener {
        private View contentView;
        private TextView mOldName;
        private EditTextSupport mNewName;
        private int smarthomeId;
        private String oldName;

        public ModifySmarthomeDialog(Context context, int smarthomeId, String oldName) {
            super(context);
            this.smarthomeId = smarthomeId;
            this.oldName = oldName;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            contentView = getLayoutInflater().inflate(R.layout.house_bind_modify_item_dialog, null);
            initView();
        }

        private void initView() {
            this.addLayoutContent(contentView);
            this.setTitleText(R.string.house_bind_modify_smarthome_title);
            this.setDialogHeight(200);
            mOldName = (TextView) contentView.findViewById(R.id.house_bind_modify_item_old_name);
            mOldName.setText(this.oldName);
            mNewName = (EditTextSupport) contentView.findViewById(R.id.house_bind_modify_item_new_name);
            mOkButton.setOnClickListener(this);
        }

        @Override
        public void onClick(android.view.View v) {
            switch (v.getId()) {
                case R.id.dialog_ok_btn:
                    // There is no mLoading.show here; submit shows it just before sending.
                    if (mNewName.validate()) {
                        final String name = mNewName.getText().toString();
                        submit(name);
                    }
                    break;
            }
        }

        private void submit(final String name) {
            final AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
                @Override
                public void onResult(final SimpleData model) throws Exception {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoading.dismiss();
                            if (model.isSuccess()) {
                                dismiss();
                                // Only the TextView changes. The smarthome object keeps the old
                                // name until the next load replaces it.
                                mSmarthomeName.setText(name);
                            } else {
                                UIHelper.ToastMessage(mContext, model.getMessage());
                            }
                        }
                    });
                }

                @Override
                public void readerOrWriterIdleHandler() throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIMEOUT;
                    msg.sendToTarget();
                }
            };
            mLoading.show();
            SmarthomeAction.updateSmarthome(smarthomeId, name, callback);
        }
    }

    /**
     * Holds the id and name of the bound smarthome, built by loadHouseInfoData from the smartHome
     * JSON object. Its fields are set only in the constructor.
     */
    class Smarthome {
        private int id;
        private String name;

        Smarthome(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
