/*
 * Shows the user's home devices as an expandable list grouped by device type, and opens a control
 * screen when a device is tapped. On creation it looks up the smart-home record for the user's
 * home, stores its id, and then fetches the typed device list. Pull-to-refresh asks the server to
 * sync hardware first and then fetches the list again. Every network callback reports back by
 * posting a message to mHandler, which refills the single devices list shared with
 * SmartHomeAdapter and redraws it on the main thread. Long-pressing a device offers rename
 * (ModifyNameDialog) or delete, and both end with a fresh fetch.
 */
package com.priridor.shome.activity.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.SmarthomeAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.Device;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.DateUtil;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.NewDataToast;
import com.priridor.shome.widget.PullToRefreshExpandableListView;
import com.priridor.shome.widget.dialog.DialogFactory;
import com.priridor.shome.widget.dialog.DialogSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SmartHomeActivity extends FrameTitleActivity implements View.OnClickListener{
    
    private View rootView;
    private PullToRefreshExpandableListView mDeviceTypes;
    private SmartHomeAdapter mDeviceAdapter;
    /**
     * This is the same list object the adapter reads. mHandler refills it in place with clear and
     * addAll, so it must not be reassigned after initData, or the adapter would keep showing the
     * old list.
     */
    private ArrayList<DeviceType> devices;
    private AppContext appContext;
    /**
     * smartHomeId stays -1 until the home lookup succeeds, then takes the server's "id" (0 if
     * absent). Sync, fetch and the add button all send whatever value it holds at that moment.
     * homeId comes from the user's home in AppContext.
     */
    private int smartHomeId=-1,homeId;
    /**
     * Shown before the home lookup and before deletes, and also by ModifyNameDialog, which
     * replaces this field with its own instance. The handler's success, error and timeout cases
     * dismiss whichever instance the field holds.
     */
    private LoadingDialog mLoading;
    /**
     * The refresh header's last-update line. A failed sync closes the header and keeps this line.
     */
    private String lastUpdated="";
    
    /**
     * Request code for DeviceActivity; a RESULT_OK reply triggers a fresh fetch in
     * onActivityResult.
     */
    private static final int ADD_OR_MODIFY_REQ_CODE=31;
    /**
     * Values for Message.what, posted by the network callbacks and dispatched in mHandler. The two
     * success codes differ only in that the sync one also closes the refresh header and shows a
     * sync toast.
     */
    private static final byte FIND_ALL_DEVICES_SUCCESS=1,SYNC_SMARTHOME_DEVICES_SUCCESS=2,
            DELETE_DEVICE_SUCCESS=3,ERROR=118,TIMEOUT=119;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated layout goes into the base activity's frame and is kept so that initView can
        // find the list inside it.
        rootView=mInflater.inflate(R.layout.smarthome, null);
        setMyContentView(rootView);
        
        appContext=(AppContext)getApplication();
        // Read before initData runs, because loadSmarthomeInfo sends this id.
        homeId=appContext.getUserHome().getHomeId();
        
        // initView must come before initData, since initData sets the adapter on the list view
        // found here.
        initView();
        initData();
    }
    
    private void initView(){
        
        //初始化标题
        titleView.setTitleString(R.string.smarthome_title);
        titleView.setLeftButtonString(R.string.back);
        titleView.setRightButtonString(R.string.add);
        titleView.setLeftButtonOnClickListener(this);
        titleView.setRightButtonOnClickListener(this);
        
        mLoading=new LoadingDialog(mContext);
        
        //初始化设备列表
        mDeviceTypes=(PullToRefreshExpandableListView)rootView.findViewById(R.id.smarthome_expandablelist);
        // Long-press handler for device rows. It returns true in every case, so the press is
        // consumed and no click follows.
        mDeviceTypes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Only child rows pass this check, because getChildView builds them as bare
                // TextViews that carry the two tags read below.
                if(view instanceof TextView){
                    //系统震动50毫秒
                    Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                    // The group tag supplies typeId for the rename request and isView for the menu
                    // choice; the child tag is the device id used by rename or delete.
                    final DeviceType groupItem=(DeviceType)view.getTag(R.id.smarthome_list_group_id);
                    final int childId=(Integer)view.getTag(R.id.smarthome_list_child_id);
                    // Types with isView set get a two-choice confirm dialog, where flag 0 renames
                    // and flag 1 deletes. Other types go straight to the rename dialog, so their
                    // devices cannot be deleted from here.
                    if(groupItem.isView()){
                        DialogFactory dialog=new DialogFactory(mContext);
                        dialog.showConfirmDialog(new DialogFactory.ConfirmListener(){
                            @Override
                            public void onClick(int flag) {
                                if(flag==0){
                                    ModifyNameDialog modifyNameDialog=new ModifyNameDialog(mContext,childId,groupItem.getTypeId());
                                    modifyNameDialog.show();
                                }else if(flag==1){
                                    deleteForDevice(childId);
                                }
                            }
                        });
                    }else{
                        ModifyNameDialog modifyNameDialog=new ModifyNameDialog(mContext,childId,groupItem.getTypeId());
                        modifyNameDialog.show();
                    }
                }
                return true;
            }
        });
        mDeviceTypes.setOnChildClickListener(mDeviceClickListener);
        mDeviceTypes.setRefreshingText(getString(R.string.shome_sync));
        // A pull asks the server to sync hardware for smartHomeId. mHandler closes the header on
        // sync success, error or timeout.
        mDeviceTypes.setOnRefreshListener(new PullToRefreshExpandableListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncHardwareDevices(smartHomeId);
            }
        });
    }
    
    /**
     * Creates the shared devices list and the adapter, then starts the lookup chain:
     * loadSmarthomeInfo, then loadAllDevices(false).
     */
    private void initData(){
        devices=new ArrayList<DeviceType>();
        mDeviceAdapter=new SmartHomeAdapter(mContext,devices);
        mDeviceTypes.setAdapter(mDeviceAdapter);
        
        loadSmarthomeInfo();
    }
    
    /**
     * 根据家庭id，加载智能家居信息
     */
    private void loadSmarthomeInfo(){
        
        AcceptorCallback<SimpleData> callback=new AcceptorCallback<SimpleData>() {
            
            @Override
            public void readerOrWriterIdleHandler() throws Exception {
                // An idle connection is reported as TIMEOUT, which dismisses the loading dialog
                // and shows a time-out toast.
                Message msg = mHandler.obtainMessage();
                msg.what = TIMEOUT;
                msg.sendToTarget();
            }
            @Override
            public void onResult(SimpleData model) throws Exception {
                if(model.isSuccess()){
                    JSONObject data=model.getSingleObject();
                    // The id is stored before the device fetch because loadAllDevices reads this
                    // field, not a parameter.
                    smartHomeId=data.optInt("id", 0);
                    //加载设备列表
                    loadAllDevices(false);
                }else{
                    Message msg = mHandler.obtainMessage();
                    msg.what = ERROR;
                    msg.obj = model.getMessage();
                    msg.sendToTarget();
                }
            }
        };
        // The dialog stays up across both requests. It is dismissed only when mHandler handles
        // FIND_ALL_DEVICES_SUCCESS, ERROR or TIMEOUT.
        mLoading.show();
        // findOneWithSmarthme takes the home id; on success its callback chains straight into
        // loadAllDevices(false).
        SmarthomeAction.findOneWithSmarthme(homeId, callback);
    }
    
    /**
     * 查找所有设备
     * @param isRefresh 是否为同步后的刷新
     */
    private void loadAllDevices(final boolean isRefresh){
        // Each top-level array element is one device type holding its own devices array. For
        // example, {typeName, typeId 3, isView true, devices:[a,b]} becomes one DeviceType with
        // two Device entries, shown as one group with two rows.
        AcceptorCallback<SimpleData> callback=new AcceptorCallback<SimpleData>() {
            @Override
            public void readerOrWriterIdleHandler() {
                Message msg = mHandler.obtainMessage();
                msg.what = TIMEOUT;
                msg.sendToTarget();
            }
            @Override
            public void onResult(SimpleData model) throws Exception {
                Message msg=mHandler.obtainMessage();
                if(model.isSuccess()){
                    JSONArray datas=model.getList();
                    // Built here and handed to the handler, which refills the adapter's list on the
                    // main thread and then calls notifyDataSetChanged to redraw.
                    ArrayList<DeviceType> loaded=new ArrayList<DeviceType>();
                    int length=datas.length();
                    for(int i=0;i<length;i++){
                        JSONObject deviceTypeJson=datas.getJSONObject(i);
                        String typeName=deviceTypeJson.optString("typeName");
                        int typeId=deviceTypeJson.optInt("typeId");
                        boolean isView=deviceTypeJson.optBoolean("isView");
                        // getJSONArray throws JSONException when a type has no "devices" array,
                        // unlike the opt calls above, which fall back to an empty name, 0 and
                        // false.
                        JSONArray devicesJson=deviceTypeJson.getJSONArray("devices");
                        ArrayList<Device> childs=new ArrayList<Device>();
                        int childLength=devicesJson.length();
                        for(int j=0;j<childLength;j++){
                            childs.add(Device.jsonTransformBean(devicesJson.getJSONObject(j)));
                        }
                        DeviceType deviceType=new DeviceType(childs,typeName,typeId,isView);
                        loaded.add(deviceType);
                    }
                    // isRefresh is true only on the sync path. It picks the message code, so the
                    // handler also closes the refresh header and stamps the update time.
                    if(isRefresh){
                        msg.what = SYNC_SMARTHOME_DEVICES_SUCCESS;
                    }else{
                        msg.what =FIND_ALL_DEVICES_SUCCESS;
                    }
                    msg.obj=loaded;
                }else{
                    msg.what = ERROR;
                    msg.obj = model.getMessage();
                }
                msg.sendToTarget();
            }
        };
        // Called from the home lookup, after a sync, after a delete, after a successful rename,
        // and on RESULT_OK from DeviceActivity.
        SmarthomeAction.findDeviceTypeAndList(smartHomeId, callback);
    }
    
    /**
     * 同步智能家居信息
     * @param smartHomeId
     */
    private void syncHardwareDevices(int smartHomeId){
        // Sync doesn't show mLoading; the pull-to-refresh header shows progress instead. On
        // success the list is fetched again with isRefresh set to true.
        AcceptorCallback<SimpleData> callback=new AcceptorCallback<SimpleData>() {
            
            @Override
            public void readerOrWriterIdleHandler() throws Exception {
                Message msg = mHandler.obtainMessage();
                msg.what = TIMEOUT;
                msg.sendToTarget();
            }
            
            @Override
            public void onResult(SimpleData model) throws Exception {
                if(model.isSuccess()){
                    loadAllDevices(true);
                }else{
                    Message msg=mHandler.obtainMessage();
                    msg.what=ERROR;
                    msg.obj=model.getMessage();
                    msg.sendToTarget();
                }
            }
        }; 
      SmarthomeAction.syncSmarthome(smartHomeId, callback);
    }
    
    /**
     * 删除设备
     * @param deviceId 
     */
    private void deleteForDevice(int deviceId){
        AcceptorCallback<SimpleData> callback=new AcceptorCallback<SimpleData>() {
            
            @Override
            public void readerOrWriterIdleHandler() throws Exception {
                Message msg = mHandler.obtainMessage();
                msg.what = TIMEOUT;
                msg.sendToTarget();
            }
            
            @Override
            public void onResult(SimpleData model) throws Exception {
                // The server's message text is sent in both outcomes, so the handler toasts it on
                // success and on error alike.
                Message msg=mHandler.obtainMessage();
                if(model.isSuccess()){
                    msg.what=DELETE_DEVICE_SUCCESS;
                }else{
                    msg.what=ERROR;
                }
                msg.obj=model.getMessage();
                msg.sendToTarget();
            }
        };
        // This loading dialog is left for the fetch that DELETE_DEVICE_SUCCESS starts, which
        // dismisses it.
        mLoading.show();
        SmarthomeAction.deleteDevice(deviceId, callback);
    }
    
    /**
     * One group of the list: a device type with its devices. getDevices returns the internal list
     * itself, which the adapter indexes directly.
     */
    public class DeviceType{
        private ArrayList<Device> devices;
        private String typeName;
        private Integer typeId;
        /**
         * Decides the long-press menu: true allows delete as well as rename.
         */
        private boolean isView;
        
        public DeviceType(ArrayList<Device> devices,String typeName,Integer typeId,boolean isView){
            this.devices=devices;
            this.typeName=typeName;
            this.typeId=typeId;
            this.isView=isView;
        }

        public List<Device> getDevices() {
            return devices;
        }

        public String getTypeName() {
            return typeName;
        }
        
        public Integer getTypeId(){
            return this.typeId;
        }
        
        public boolean isView(){
            return isView;
        }
    }
    
    /**
     * Reads positions straight from the list it was given. Group and child ids are the positions
     * themselves, while hasStableIds reports true.
     */
    public class SmartHomeAdapter extends BaseExpandableListAdapter{

        private Context context;
        private ArrayList<DeviceType> datas;
        
        public SmartHomeAdapter(Context context,ArrayList<DeviceType> devices){
            this.context=context;
            this.datas=devices;
        }
        
        @Override
        public int getChildrenCount(int groupPosition) {
            return this.datas.get(groupPosition).getDevices().size();
        }

        @Override
        public DeviceType getGroup(int groupPosition) {
            return this.datas.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.datas.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Device getChild(int groupPosition, int childPosition) {
            return this.datas.get(groupPosition).getDevices().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses convertView through the DeviceGroupView holder stored in its tag. Icon, arrow and
         * name are set on every call, so a recycled view shows the current group.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            DeviceGroupView mHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.smarthome_expandable_item,null);
                mHolder = new DeviceGroupView();
                mHolder.mDeviceTypeIcon = (ImageView) convertView.findViewById(R.id.smarthome_device_image);
                mHolder.mDeviceTypeName = (TextView) convertView.findViewById(R.id.smarthome_device_text);
                mHolder.mDeviceTypeArrow = (ImageView) convertView.findViewById(R.id.smarthome_device_arrow);
                convertView.setTag(mHolder);
            } else {
                mHolder = (DeviceGroupView) convertView.getTag();
            }
            
            // The icon is chosen by typeId through setDeviceIcon.
            setDeviceIcon(getGroup(groupPosition).getTypeId(), mHolder.mDeviceTypeIcon);
            //箭头
            mHolder.mDeviceTypeArrow.setImageDrawable(context.getResources().getDrawable(
                    isExpanded ? R.drawable.exp_open
                            : R.drawable.exp_close));
            mHolder.mDeviceTypeName.setText(getGroup(groupPosition).getTypeName());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // A new TextView is built on every call, ignoring convertView; this bare TextView is
            // also what the long-press handler checks for.
            String name=getChild(groupPosition,childPosition).getName();
            TextView mDeviceName=new TextView(context);
            AbsListView.LayoutParams params= new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mDeviceName.setLayoutParams(params);
            // A 50 dp left padding, converted to pixels by UIHelper, indents children under the
            // group icon.
            mDeviceName.setPadding(UIHelper.dip2px(context,50), 0, 0, 0);
            mDeviceName.setTextColor(Color.BLACK);
            mDeviceName.setTextSize(16);
            mDeviceName.setGravity(Gravity.CENTER_VERTICAL);
            mDeviceName.setBackgroundResource(R.drawable.exp_list_item_bg_normal);
            mDeviceName.setText(name);
            // The device id and owning group are stored under resource-id keys, so the long-press
            // handler can read them without list positions.
            mDeviceName.setTag(R.id.smarthome_list_child_id,getChild(groupPosition,childPosition).getId());
            mDeviceName.setTag(R.id.smarthome_list_group_id,getGroup(groupPosition));
            return mDeviceName;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class DeviceGroupView {
            ImageView mDeviceTypeIcon;
            TextView mDeviceTypeName;
            ImageView mDeviceTypeArrow;
        }
        
        //加载设备类型的图标
        private void setDeviceIcon(int typeId,ImageView mIcon){
            if(typeId==1){//电视
                mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shome_list_tv_icon));
            }else if(typeId==2){//机顶盒
                mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shome_list_stb_icon));
            }else if(typeId==3){//灯光
                mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shome_list_light_icon));
            }else if(typeId==4){//声音
                mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shome_list_sound_icon));
            }else if(typeId==5){//新风
                mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shome_list_fresh_air_icon));
            }else if(typeId==6){//空调
                mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shome_list_air_condition_icon));
            }else if(typeId==7){//窗帘
                mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shome_list_drapes_icon));
            }else if(typeId==8){//智能插座
                mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.shome_list_power_socket_icon));
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        // Back closes the screen. Add opens DeviceActivity with the current smartHomeId and waits
        // for a result.
        switch (v.getId()) {
        case R.id.left_button:
            this.finish();
            break;
        case R.id.right_button:
            Intent intent=new Intent(mContext,DeviceActivity.class);
            intent.putExtra("smartHomeId", smartHomeId);
            intent.putExtra("title", getString(R.string.shome_device_add_title));
            startActivityForResult(intent, ADD_OR_MODIFY_REQ_CODE);
            break;
        }
    }

    /**
     * Opens the control screen for the tapped device based on its group's typeId. For example,
     * typeId 3 starts LightActivity with the device's type, id and name. Type 13 also opens
     * FreshAirActivity but passes the device id, while type 5 passes nothing. Unmatched ids do
     * nothing. It always returns true, consuming the click.
     */
    ExpandableListView.OnChildClickListener mDeviceClickListener=new ExpandableListView.OnChildClickListener(){
        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                int groupPosition, int childPosition, long id) {
            
            Device childItem=mDeviceAdapter.getChild(groupPosition,childPosition);
            int typeId=mDeviceAdapter.getGroup(groupPosition).getTypeId();
            switch (typeId) {
            case 3://灯
            	Intent lightGo = new Intent(mContext,LightActivity.class);
            	lightGo.putExtra("modelType", childItem.getType());
            	lightGo.putExtra("id", childItem.getId());
            	lightGo.putExtra("name", childItem.getName());
            	startActivity(lightGo);
            	break;
            case 5://新风
            	Intent freshAirGo = new Intent(mContext,FreshAirActivity.class);
            	startActivity(freshAirGo);
            	break;
            case 13://新风（指定设备）
            	Intent newWindGo = new Intent(mContext,FreshAirActivity.class);
            	newWindGo.putExtra("newWindId", childItem.getId());
		    	startActivity(newWindGo);
            	break;
            case 6://中央空调
            	Intent airCondition=new Intent(mContext,AirConditionActivity.class);
				airCondition.putExtra("modelType", childItem.getType());
				airCondition.putExtra("modelId", childItem.getModelId());
				airCondition.putExtra("controllerId", childItem.getControllerId());
				startActivity(airCondition);
            	break;
            case 7://窗帘
            	Intent drapesGo = new Intent(mContext,DrapesActivity.class);
            	drapesGo.putExtra("id", childItem.getId());
            	startActivity(drapesGo);
            	break;
            case 4://影音
            	Intent soundGo = new Intent(mContext,SoundActivity.class);
            	startActivity(soundGo);
            	break;
            case 1://电视
                startActivity(new Intent(mContext,TVActivity.class));
                break;
            case 2://机顶盒   
            	Intent stpGo = new Intent(mContext,StpConditionActivity.class);
            	startActivity(stpGo);
            	break;
            case 8://智能插座
            	Intent powerSocketGo = new Intent(mContext,PowerSocketActivity.class);
            	powerSocketGo.putExtra("id", childItem.getId());
            	powerSocketGo.putExtra("name", childItem.getName());
            	startActivity(powerSocketGo);
            	break;
            default:break;
            }
            return true;
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
        case ADD_OR_MODIFY_REQ_CODE:
            // Only RESULT_OK reloads the list; a cancelled add leaves it as it is.
            if(resultCode==RESULT_OK){
                loadAllDevices(false);
            }
            break;
        }
    }
    
    /**
     * Rename dialog for one device. It holds the device id and type id and sends both with the new
     * name.
     */
    private class ModifyNameDialog extends DialogSupport{

        private View contentView;
        private EditTextSupport mName;
        private int id,typeId;
        
        public ModifyNameDialog(Context context,int id,int typeId){
            super(context);
            // Assigns the activity's mLoading field, so from here on the handler dismisses this
            // instance.
            mLoading=new LoadingDialog(context);
            this.id=id;
            this.typeId=typeId;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            contentView=getLayoutInflater().inflate(R.layout.common_modify_name_dialog,null);
            mName=(EditTextSupport)contentView.findViewById(R.id.common_modify_name);
            addLayoutContent(contentView);
            setTitleText(R.string.shome_device_controller_setting_note);
            setDialogHeight(150);
            mOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When validate() returns false, no request is sent and the dialog stays open.
                    if(mName.validate()){
                        updateName(mName.getText().toString());
                    }
                }
            });
        }
        
        private void updateName(String name){
            AcceptorCallback<SimpleData> callback=new AcceptorCallback<SimpleData>() {
                @Override
                public void readerOrWriterIdleHandler() throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIMEOUT;
                    msg.sendToTarget();
                }
                @Override
                public void onResult(final SimpleData model) throws Exception {
                    // Result handling is posted to the main thread because it touches dialogs and
                    // toasts. On success it fetches the list again and closes this dialog; the
                    // server message is toasted either way.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            mLoading.dismiss();
                            if(model.isSuccess()){
                                loadAllDevices(false);
                                dismiss();
                            }
                            UIHelper.ToastMessage(mContext,model.getMessage());
                        }
                    });
                }
            };
            mLoading.show();
            SmarthomeAction.updateDeviceWithName(id, name,typeId, callback);
        }
    }
    
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FIND_ALL_DEVICES_SUCCESS:
                mLoading.dismiss();
                devices.clear();//清空以后再添加新数据
                // msg.obj is the list built in loadAllDevices; copying it into devices keeps the
                // adapter's reference valid.
                devices.addAll((ArrayList<DeviceType>)msg.obj);
                mDeviceAdapter.notifyDataSetChanged();
                // An empty result shows the first-run notice dialog.
                if(devices.size()==0){
                    UIHelper.noticeDialog(mContext, getString(R.string.smart_home_first_run_notes));
                }
                break;
            case SYNC_SMARTHOME_DEVICES_SUCCESS:
            	devices.clear();
            	devices.addAll((ArrayList<DeviceType>)msg.obj);
            	mDeviceAdapter.notifyDataSetChanged();
            	
            	NewDataToast.makeText(
                		mContext, getString(R.string.shome_sync_success),
                		appContext.isAppSound()).show();
            	
                // The label is the pull_to_refresh_update string followed by DateUtil's output for
                // the pattern yyyy-MM-dd HH:mm.
                lastUpdated=getString(R.string.pull_to_refresh_update) + DateUtil.transformDate("yyyy-MM-dd HH:mm");
                mDeviceTypes.onRefreshComplete(lastUpdated);
                // Scrolls back to the first row once the new data is in.
                mDeviceTypes.setSelection(0);
                break;
            case DELETE_DEVICE_SUCCESS:
                // The fetch posts FIND_ALL_DEVICES_SUCCESS, which dismisses the loading dialog
                // shown by deleteForDevice. Until then, the notify here redraws the old contents.
                loadAllDevices(false);
                UIHelper.ToastMessage(mContext,(String)msg.obj);
                mDeviceAdapter.notifyDataSetChanged();
                break;
            case ERROR:
                mLoading.dismiss();
                // Also closes the refresh header, since the error may come from the sync chain.
                mDeviceTypes.onRefreshComplete(lastUpdated);
                UIHelper.ToastMessage(mContext, (String) msg.obj);
                break;
            case TIMEOUT:
                mLoading.dismiss();
                // Does the same cleanup as the error case, but the message comes from
                // R.string.loading_time_out instead of the server.
                mDeviceTypes.onRefreshComplete(lastUpdated);
                UIHelper.ToastMessage(mContext, getString(R.string.loading_time_out));
                break;
            default:
                break;
            }
        }
    };
}
