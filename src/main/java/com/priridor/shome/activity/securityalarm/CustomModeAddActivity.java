/*
 * Screen for creating or editing a custom security mode: its name, the sensors and doors it
 * covers, and its time periods. On creation the mode id comes from the intent extras. When an id
 * is present, findfortifyone loads the mode, and its success branch then loads the device list.
 * Each request helper calls SecurityAlarmAction, wraps the reply in a Message and posts it to the
 * shared handler, so every UI update happens on the main thread. While fortifyid is -1 the mode
 * does not exist on the server yet, and the device, period and finish actions are refused. The
 * finish action sends the checked device ids and all periods in one updatefortify call.
 */
package com.priridor.shome.activity.securityalarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.adapter.securityalarm.CustomModeDeviceListAdapter;
import com.priridor.shome.adapter.securityalarm.PeriodListAdapter;
import com.priridor.shome.api.modules.SecurityAlarmAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.Period;
import com.priridor.shome.entity.SensorDoor;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.MyCallBack;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.CustomLineAirLayout;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.DialogSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  自定义情景模式 
 *
 */
@SuppressLint("HandlerLeak")
public class CustomModeAddActivity extends FrameTitleActivity implements View.OnClickListener,MyCallBack{
	
	/**
	 * Message codes for the handler, one success/error pair per request. The handler switches on
	 * them, so the values must stay distinct.
	 */
	private final static byte FINDFORTIFYONE_SUC = 0x01;
	private final static byte FINDFORTIFYONE_ERR = 0x02;
	private final static byte ADDFORTIFYNAME_SUC = 0x03;
	private final static byte ADDFORTIFYNAME_ERR = 0x04;
	private final static byte UPDATEFORTIFYNAME_SUC = 0x05;
	private final static byte UPDATEFORTIFYNAME_ERR = 0x06;
	private final static byte DELETEFORTIFYTIME_SUC = 0x09;
	private final static byte DELETEFORTIFYTIME_ERR = 0x10;
	private final static byte GETLISTSENSORDOOR_SUC = 0x11;
	private final static byte GETLISTSENSORDOOR_ERR = 0x12;
	private final static byte UPDATEFORTIFY_SUC = 0x13;
	private final static byte UPDATEFORTIFY_ERR = 0x14;
	private final static byte FINDFORTIFYTIMELIST_SUC = 0x15;
	private final static byte FINDFORTIFYTIMELIST_ERR = 0x16;
	
	/**
	 * Expandable rows for name, devices and periods. deviceLy and periodLy are the containers
	 * whose heights showListViewHeightWidth adjusts.
	 */
	private CustomLineAirLayout modename_layout,device_layout,timing_period_layout;
	private LinearLayout deviceLy,periodLy;
	private ListView period_list,device_list;
	private ImageView line,line_bottom;
	/**
	 * Backing list shared with peAdapter. Any change must be followed by notifyDataSetChanged, and
	 * positions in it are used as row indexes for edit and delete.
	 */
	private ArrayList<Period> pList = new ArrayList<Period>();
	/**
	 * Backing list shared with deAdapter and only ever appended to. The adapter's door and sensor
	 * index maps are keyed by positions in this list.
	 */
	private ArrayList<SensorDoor> senDoorList = new ArrayList<SensorDoor>();
	private PeriodListAdapter peAdapter;
	private CustomModeDeviceListAdapter deAdapter;
	/**
	 * True while the device list is expanded. Set by the device row toggle and by a successful
	 * device list load.
	 */
	private boolean showDevice = false;
	private int homeId;
	/**
	 * Server id of the mode, or -1 until the mode has been created. It is filled from the extras
	 * or from ADDFORTIFYNAME_SUC.
	 */
	private int fortifyid = -1;
	private LoadingDialog mLoading;
	/**
	 * Position of the period row opened for editing. onActivityResult uses it for request 1 to
	 * write the edited values back.
	 */
	private int index;
	/**
	 * Becomes true after a successful add, rename or full update. The back button then returns
	 * RESULT_CANCELED; otherwise it returns result code 1.
	 */
	private boolean operating = false;
	/**
	 * Created during construction on the main thread, so messages posted from network callbacks
	 * run on the UI thread. It overrides dispatchMessage, so handleMessage is never reached.
	 */
	private Handler handler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case FINDFORTIFYONE_SUC:
				// The reply holds the mode under "obj". If that key is missing, jo stays null and
				// the following optString calls throw.
				JSONObject ob = (JSONObject)msg.obj;
				JSONObject jo = null;
				try {
					jo = ob.getJSONObject("obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				modename_layout.setTextText(jo.optString("name"));
				
				// Builds the device summary from door names, then sensor names, each preceded by a
				// comma, and strips the first comma. For example, doors "A" and sensors "B" give
				// ",A,B", shown as "A,B". If both strings are empty, the text is left unchanged.
				StringBuffer sbf = new StringBuffer();
				if(!"".equals(jo.optString("doorNameStr"))&&jo.optString("doorNameStr")!=null){
					sbf.append(",");
					sbf.append(jo.optString("doorNameStr"));
					
					if(!"".equals(jo.optString("sensorNameStr"))&&jo.optString("sensorNameStr")!=null){
						sbf.append(",");
						sbf.append(jo.optString("sensorNameStr"));
					}
					device_layout.setTextText(sbf.toString().substring(1));
				}else{
					if(!"".equals(jo.optString("sensorNameStr"))&&jo.optString("sensorNameStr")!=null){
						sbf.append(",");
						sbf.append(jo.optString("sensorNameStr"));
						device_layout.setTextText(sbf.toString().substring(1));
					} 
				}
				
				// Replaces pList only when the "time" array is non-empty (see resovelPeriodJson).
				JSONArray arrays = jo.optJSONArray("time");
				resovelPeriodJson(arrays);
				peAdapter.notifyDataSetChanged();
				
				// Chains the device list request. The loading dialog shown in getModeInfo stays up
				// until that reply dismisses it.
				getlistsensordoor(homeId,fortifyid);
				
				// The bottom divider is shown only while at least one period exists.
				if(pList.size()>0){
					line_bottom.setVisibility(View.VISIBLE);
					
				}else{
					line_bottom.setVisibility(View.GONE);
				}
				break;
			case FINDFORTIFYONE_ERR:
				showResultMessage(msg);
				break;
			case ADDFORTIFYNAME_SUC:
				// arg1 carries the id of the newly created mode. Storing it unlocks the device,
				// period and finish actions.
				operating = true;
				fortifyid = msg.arg1;
				modename_layout.setTextText(msg.getData().getString("name"));
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String)msg.obj);
				break;
			case ADDFORTIFYNAME_ERR:
				operating = false;
				showResultMessage(msg);
				break;
			case UPDATEFORTIFYNAME_SUC:
				operating = true;
				modename_layout.setTextText(msg.getData().getString("name"));
				showResultMessage(msg);
				break;
			case UPDATEFORTIFYNAME_ERR:
				operating = false;
				showResultMessage(msg);
				break;
			// arg1 is the row index captured when the delete was requested. That row is removed
			// locally only after the server confirms.
			case DELETEFORTIFYTIME_SUC:
				showResultMessage(msg);
				int index = msg.arg1;
				pList.remove(index);
				peAdapter.notifyDataSetChanged();
				if(pList.size()>0){
					line_bottom.setVisibility(View.VISIBLE);
					
				}else{
					line_bottom.setVisibility(View.GONE);
				}
				break;
			case DELETEFORTIFYTIME_ERR:
				showResultMessage(msg);
				break;
			// Appends the returned devices and expands the list, so loading after
			// FINDFORTIFYONE_SUC also opens the device section.
			case GETLISTSENSORDOOR_SUC:
				mLoading.dismiss();
				resovelSensorDoorJson((JSONObject)msg.obj);
				deAdapter.notifyDataSetChanged(); 
				device_list.setVisibility(View.VISIBLE);
				device_layout.setArrowImageSrcByDrawable(getResources().getDrawable(R.drawable.exp_open));
				line.setVisibility(View.VISIBLE);
				showDevice = true;
				break;
			case GETLISTSENSORDOOR_ERR:
				showResultMessage(msg);
				break;
			// A saved mode closes the screen with RESULT_CANCELED.
			case UPDATEFORTIFY_SUC:
				operating = true;
				showResultMessage(msg);
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case UPDATEFORTIFY_ERR:
				operating = false;
				showResultMessage(msg);
				break;   
			// Reloads the periods from "datas" after a period was added. The server message is
			// shown as a toast.
			case FINDFORTIFYTIMELIST_SUC:
				mLoading.dismiss();
				JSONObject obj = (JSONObject)msg.obj;
				JSONArray array = obj.optJSONArray("datas");
				String message = obj.optString("message");
				resovelPeriodJson(array);
				UIHelper.ToastMessage(mContext, message);
				peAdapter.notifyDataSetChanged();
				if(pList.size()>0){
					line_bottom.setVisibility(View.VISIBLE);
					
				}else{
					line_bottom.setVisibility(View.GONE);
				}
				break;
			case FINDFORTIFYTIMELIST_ERR:
				showResultMessage(msg);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * getModeInfo only starts an asynchronous request. Its reply reaches the handler after
	 * onCreate returns, so the adapters created below already exist when the handler touches them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置当前页面的内容视图
		setMyContentView(R.layout.securityalarm_add_mode_layout);
		//初始化布局
		initView();
		//添加事件
		addEvent();
		//获得模式的相关信息
		getModeInfo();
		peAdapter = new PeriodListAdapter(this, pList,this);
		period_list.setAdapter(peAdapter);
		deAdapter = new CustomModeDeviceListAdapter(this,senDoorList,this);
		device_list.setAdapter(deAdapter);
	}
	
	/**
	 * 功能描述:初始化布局
	 */
	private void initView(){
		// Created before getModeInfo runs, because that method may show it.
		mLoading = new LoadingDialog(mContext);
		
		modename_layout = (CustomLineAirLayout)findViewById(R.id.mode_name);
		device_layout = (CustomLineAirLayout)findViewById(R.id.device);
		timing_period_layout= (CustomLineAirLayout)findViewById(R.id.time_period);
		deviceLy = (LinearLayout)findViewById(R.id.device_layout);
		periodLy = (LinearLayout)findViewById(R.id.period_layout);
		device_list = (ListView)findViewById(R.id.device_list);
		period_list = (ListView)findViewById(R.id.period_list);
		line = (ImageView)findViewById(R.id.line);
		line_bottom = (ImageView)findViewById(R.id.line_bottom);
		
		modename_layout.setHeadImageSrcByDrawable(getResources().getDrawable(R.drawable.mode_name));
		modename_layout.setArrowImageSrcByDrawable(getResources().getDrawable(R.drawable.right_arrow));
		modename_layout.setTextLable(getResources().getString(R.string.name));
		
		device_layout.setHeadImageSrcByDrawable(getResources().getDrawable(R.drawable.mode_device));
		device_layout.setArrowImageSrcByDrawable(getResources().getDrawable(R.drawable.right_arrow));
		device_layout.setTextLable(getResources().getString(R.string.add_mode_device));
		
		timing_period_layout.setHeadImageSrcByDrawable(getResources().getDrawable(R.drawable.mode_time));
		timing_period_layout.setArrowImageSrcByDrawable(getResources().getDrawable(R.drawable.add_time));
		timing_period_layout.setTextLable(getResources().getString(R.string.securityalarm_timing_period));
		//设置标题标签
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.finish);
		titleView.setTitleString(R.string.securityalarm_add_mode_title);
	}
	
	/**
	 * 功能描述:添加事件
	 */
	private void addEvent(){
		
		modename_layout.setOnClickListener(this);
		device_layout.setOnClickListener(this);
		timing_period_layout.setOnClickListener(this);
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);
		
		// Tags the arrow images with view ids, presumably so arrow taps can be recognised. The
		// tag's use lies in CustomLineAirLayout, which is not visible here.
		modename_layout.setImageArrowTag(R.id.mode_layout);
		device_layout.setImageArrowTag(R.id.device_layout);
		timing_period_layout.setImageArrowTag(R.id.timing_period_layout);
		
		// Opens PeriodAddActivity with request code 1, passing the period, its id and the mode id.
		// The position is remembered for onActivityResult.
		period_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				index = position;
				Period period = pList.get(position);
				Intent intent = new Intent(CustomModeAddActivity.this,PeriodAddActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("timeid", period.getId());
				bundle.putInt("fortifyid",fortifyid);
				bundle.putSerializable("period",period);
				intent.putExtras(bundle); 
				startActivityForResult(intent,1);
				
			}
		});
	}
	
	/**
	 * 功能描述:判断当前页面由哪个页面跳过来的，并获取相关的数据
	 */
	private void getModeInfo(){
		// homeId is taken from the application's current user home and is sent with most requests.
		AppContext appconext = ((AppContext)getApplication());
		homeId = appconext.getUserHome().getHomeId();
		Intent intent = getIntent();
		String type;
		Bundle bundle = intent.getExtras();
		// No extras, or a fortifyid of -1, means a new mode, and nothing is loaded. Otherwise the
		// mode is fetched. The right button reads security_mode_edit unless the type is "edit", in
		// which case it reads finish.
		if(bundle!=null){//页面由编辑或查看按钮所在的页面跳过来
			fortifyid = bundle.getInt("fortifyid",-1);
			if(fortifyid!=-1){
				titleView.setRightButtonString(R.string.security_mode_edit);
				mLoading.show();
				findfortifyone(fortifyid);
				type = bundle.getString("type");
				if("edit".equals(type)){
					titleView.setRightButtonString(R.string.finish);
				}
			}
		}
		
	}
	
	
	/**
	 * Runs before showDevice is flipped, so !showDevice means the list is about to expand. With
	 * more than five devices, both sections get height 0 and weight 1 to split the space equally.
	 * For example, expanding with 6 devices gives each half the space. In every other case both
	 * sections wrap their content.
	 */
	private void showListViewHeightWidth(){
		if(!showDevice){
			if(senDoorList.size()>5){
				LinearLayout.LayoutParams dlay = (LinearLayout.LayoutParams)deviceLy.getLayoutParams();
				LinearLayout.LayoutParams play = (LinearLayout.LayoutParams)periodLy.getLayoutParams();
				dlay.height = 0;
				dlay.weight=1.0f;
				play.height = 0;
				play.weight=1.0f;
				deviceLy.setLayoutParams(dlay);
				periodLy.setLayoutParams(play);
			}else{
				changeLayoutParams();
			}
		}else{
			changeLayoutParams();
		}
		
	}
	
	/**
	 * Resets both sections to wrap content with no weight, undoing the equal split.
	 */
	private void changeLayoutParams(){
		LinearLayout.LayoutParams dlay = (LinearLayout.LayoutParams)deviceLy.getLayoutParams();
		LinearLayout.LayoutParams play = (LinearLayout.LayoutParams)periodLy.getLayoutParams();
		dlay.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		play.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		dlay.weight=0.0f;
		play.weight=0.0f;
		deviceLy.setLayoutParams(dlay);
		periodLy.setLayoutParams(play);
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){	
		case R.id.mode_name://模式名称
			SetNameDialog nameDialog = new SetNameDialog(mContext);
			nameDialog.show();
			break;
		// Reports whether anything was saved. RESULT_CANCELED is returned after a successful
		// server change, and result code 1 otherwise.
		case R.id.left_button://返回
			if(operating){
				setResult(Activity.RESULT_CANCELED);
			}else{
				setResult(1);
			}
			finish();
			break;   
		// A mode must exist before it can be saved. The ids of checked doors and sensors are
		// joined from the adapter's position maps. For example, door keys {0,2} with ids 5 and 9
		// give ",5,9", which is sent as "5,9". The order follows HashMap key iteration.
		case R.id.right_button://完成
			if(fortifyid==-1){
				UIHelper.ToastMessage(mContext, getResources().getString(R.string.please_add_name));
				break;
			}
			String name;
			HashMap<Integer,Integer> doorIndex = deAdapter.getDoorIndex();
			HashMap<Integer,Integer> senIndex = deAdapter.getSenIndex();
			Set<Integer> doorSet = doorIndex.keySet(); 
			Set<Integer> senSet = senIndex.keySet(); 
			
			StringBuffer doorstr = new StringBuffer();
			StringBuffer senstr = new StringBuffer();
			
			for(int i : doorSet){
				SensorDoor sdr = senDoorList.get(i);
				doorstr.append(","+sdr.getId());
			}
			for(int i : senSet){
				SensorDoor sdr = senDoorList.get(i);
				senstr.append(","+sdr.getId());
			}
			
			name = modename_layout.getTextText();
			
			// No checked sensors gives an empty string rather than calling substring on an empty
			// buffer. The door string below uses the same guard.
			String sestr="";
			if(!"".equals(senstr.toString())){
				sestr = senstr.toString().substring(1);
			}
			
			String dostr = "".equals(doorstr.toString()) ? "" : doorstr.toString().substring(1);
			JSONArray jsonArray = getTimeStr();
			
			mLoading.show();
			updatefortify(name, sestr, dostr, homeId, fortifyid,jsonArray);
			
			break;   
		// The first expansion fetches the list from the server when it is empty, and the handler
		// then expands it. Later taps only show or hide the list that is already loaded.
		case R.id.device:
			
			if(fortifyid==-1){
				UIHelper.ToastMessage(mContext, getResources().getString(R.string.please_add_name));
				break;
			}
			
			if(!showDevice){
				if(senDoorList.size()==0){
					mLoading.show();
					getlistsensordoor(homeId,fortifyid);
				}else{
					showListViewHeightWidth();
					device_list.setVisibility(View.VISIBLE);
					device_layout.setArrowImageSrcByDrawable(getResources().getDrawable(R.drawable.exp_open));
					line.setVisibility(View.VISIBLE);
					showDevice = true;
				}
			}else{
				showListViewHeightWidth();
				device_list.setVisibility(View.GONE);
				device_layout.setArrowImageSrcByDrawable(getResources().getDrawable(R.drawable.exp_close));
				showDevice = false;
				line.setVisibility(View.GONE);
			}
			
			break;   
		// Adding a period uses request code 0. On success, onActivityResult reloads the whole
		// period list from the server.
		case R.id.time_period://时间段
			if(fortifyid==-1){
				UIHelper.ToastMessage(mContext, getResources().getString(R.string.please_add_name));
				break;
			}
			Intent intent = new Intent(mContext,PeriodAddActivity.class);//跳转到设置时间段页面
			Bundle bundle = new Bundle();
			bundle.putInt("fortifyid",fortifyid);
			intent.putExtras(bundle); 
			startActivityForResult(intent,0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Name dialog. OK shows the loading dialog and sends a rename if the mode exists, or a create
	 * otherwise. Invalid input keeps the dialog open.
	 */
	private class SetNameDialog extends DialogSupport {

		private EditTextSupport nickname;
		private View contentView;
		
		public SetNameDialog(Context context) {
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			contentView = getLayoutInflater().inflate(R.layout.common_modify_name_dialog, null);

			nickname = (EditTextSupport) contentView.findViewById(R.id.common_modify_name);
			
			mOkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (nickname.validate()) {
						mLoading.show();
					
						String name = nickname.getText().toString();
						
						if(fortifyid!=-1){//修改模式名称
							updatefortifyname(name,homeId,fortifyid);
						}else{//添加模式名称
							addfortifyname(name,homeId);
						}
						dismiss();
					}
				}
			});

			addLayoutContent(contentView);
			setTitleText("设置名称");
			setDialogHeight(150);
		}
	}
	
	/**
	 * Request helper pattern shared by all helpers below. onResult turns the reply into a success
	 * or error Message for the handler. The idle-timeout callback dismisses the loading dialog and
	 * shows a timeout toast on the UI thread. Exceptions while building the message are only
	 * printed, which leaves the loading dialog showing.
	 */
	private void findfortifyone(int fortifyid){
		SecurityAlarmAction.findFortifyOne(fortifyid, new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					JSONObject result = new JSONObject(resp.getJSON());
					Message msg = handler.obtainMessage();
					if (resp.isSuccess()) {//拿到一个模式
						msg.what = FINDFORTIFYONE_SUC;
						msg.obj = result;
					} else {
						msg.what = FINDFORTIFYONE_ERR;
						msg.obj = resp.getMessage();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mLoading != null) {
							mLoading.dismiss();
						}
						UIHelper.ToastMessage(mContext,R.string.loading_time_out);
					}
				});
			}

		});
	}
	
	/**
	 * The name is captured so the handler can display it after success. The new id is read from
	 * obj.id in the reply.
	 */
	private void addfortifyname(final String name , final int homeid){
		SecurityAlarmAction.addFortifyName(name, homeid, new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					JSONObject result = new JSONObject(resp.getJSON());
					Message msg = handler.obtainMessage();
					if (resp.isSuccess()) {
						msg.what = ADDFORTIFYNAME_SUC;
						msg.arg1 = result.optJSONObject("obj").optInt("id");
						msg.obj = resp.getMessage();
						Bundle bundle = new Bundle();
						bundle.putString("name", name);
						msg.setData(bundle);
					} else {
						msg.what = ADDFORTIFYNAME_ERR;
						msg.obj = resp.getMessage();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mLoading != null) {
							mLoading.dismiss();
						}
						UIHelper.ToastMessage(mContext,R.string.loading_time_out);
					}
				});
			}

		});
	}
	
	/**
	 * The period's server id is read from pList before sending. The row index travels back through
	 * arg1 so the handler removes the same row.
	 */
	private void deletefortifytime(final int index,final int homeid,final int fortifyid){
		int fortifytimeid = pList.get(index).getId();
		SecurityAlarmAction.deleteFortifyTime(fortifytimeid, homeid, fortifyid, new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					Message msg = handler.obtainMessage();
					if (resp.isSuccess()) {//删除时间段成功
						msg.what = DELETEFORTIFYTIME_SUC;
						msg.obj = resp.getMessage();
						msg.arg1 = index;
					} else {
						msg.what = DELETEFORTIFYTIME_ERR;
						msg.obj = resp.getMessage();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mLoading != null) {
							mLoading.dismiss();
						}
						UIHelper.ToastMessage(mContext,R.string.loading_time_out);
					}
				});
			}

		});
	}
	
	/**
	 * On success the new name is passed back in the message data so the name row can be updated.
	 */
	private void updatefortifyname(final String name,final int homeid,final int fortifyid){
		SecurityAlarmAction.updateFortifyName(name, homeid, fortifyid, new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					Message msg = handler.obtainMessage();
					if (resp.isSuccess()) {//修改模式名称成功
						msg.what = UPDATEFORTIFYNAME_SUC;
						msg.obj = resp.getMessage();
						Bundle bundle = new Bundle();
						bundle.putString("name", name);
						msg.setData(bundle);
					} else {
						msg.what = UPDATEFORTIFYNAME_ERR;
						msg.obj = resp.getMessage();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mLoading != null) {
							mLoading.dismiss();
						}
						UIHelper.ToastMessage(mContext,R.string.loading_time_out);
					}
				});
			}

		});
	}
	
	/**
	 * Sends the complete mode: name, comma-joined sensor and door ids, and the period array from
	 * getTimeStr.
	 */
	private void updatefortify(final String name,String sensorIdStr,String doorIdStr,final int homeId,final int fortifyId,JSONArray time){
		SecurityAlarmAction.updateFortify(name, sensorIdStr, doorIdStr, homeId, fortifyId, time, new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					Message msg = handler.obtainMessage();
					if (resp.isSuccess()) {//修改情景模式成功
						msg.what = UPDATEFORTIFY_SUC;
						msg.obj = resp.getMessage();
						
					} else {
						msg.what = UPDATEFORTIFY_ERR;
						msg.obj = resp.getMessage();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mLoading != null) {
							mLoading.dismiss();
						}
						UIHelper.ToastMessage(mContext,R.string.loading_time_out);
					}
				});
			}

		});
	}
	
	/**
	 * Fetches the mode's periods. The handler replaces pList with them.
	 */
	private void findfortifytimelist(int fortifyid){
		SecurityAlarmAction.findFortifyTimeList(fortifyid, new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					JSONObject result = new JSONObject(resp.getJSON());
					Message msg = handler.obtainMessage();
					if (resp.isSuccess()) {
						msg.what = FINDFORTIFYTIMELIST_SUC;
						msg.obj = result;
					} else {
						msg.what = FINDFORTIFYTIMELIST_ERR;
						msg.obj = resp.getMessage();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mLoading != null) {
							mLoading.dismiss();
						}
						UIHelper.ToastMessage(mContext,R.string.loading_time_out);
					}
				});
			}

		});
	}
	
	/**
	 * Fetches every sensor and door of the home for this mode, including the pitchon flag used to
	 * build each SensorDoor.
	 */
	private void getlistsensordoor(int homeid,int fortifyid){
		SecurityAlarmAction.getListSensorDoor(homeid,fortifyid,new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					JSONObject result = new JSONObject(resp.getJSON());
					Message msg = handler.obtainMessage();
					if (resp.isSuccess()) {
						msg.what = GETLISTSENSORDOOR_SUC;
						msg.obj = result;
					} else {
						msg.what = GETLISTSENSORDOOR_ERR;
						msg.obj = resp.getMessage();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mLoading != null) {
							mLoading.dismiss();
						}
						UIHelper.ToastMessage(mContext,R.string.loading_time_out);
					}
				});
			}

		});
	}
	
	/**
	 * Expects msg.obj to be the server message as a String. Every error branch relies on this.
	 */
	private void showResultMessage(Message msg){
		mLoading.dismiss();
		UIHelper.ToastMessage(mContext, (String)msg.obj);
	}
	
	/**
	 * A missing or empty "datas" array leaves the device list and layout untouched.
	 */
	private void resovelSensorDoorJson(JSONObject obj){
		if(obj!=null){
			try {
				JSONArray sensorArray = obj.optJSONArray("datas");
				if(sensorArray!=null){
					if(sensorArray.length()>0){
						appendSensorDoors(sensorArray);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * pList is cleared only when the array has entries, so an empty or missing array keeps the
	 * current periods. The id comes from "timeId", and falls back to "id" when timeId is absent or
	 * 0.
	 */
	private void resovelPeriodJson(JSONArray array){
		try {
			if(array!=null){
				if(array.length()>0){
					int length = array.length();
					pList.clear();
					for(int i=0;i<length;i++){
						JSONObject obj = array.optJSONObject(i);
						String startTime = obj.optString("startTime");
						String endTime = obj.optString("endTime");
						int id = obj.optInt("timeId");
						if(id==0){
							id = obj.optInt("id");
						}
						String week = obj.optString("week");
						Period period = new Period(id,week,startTime,endTime);
						pList.add(period);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds each device with its type and pitchon flag, then recomputes the section heights for the
	 * new count.
	 */
	private void appendSensorDoors(JSONArray array){
		int arrayLength = array.length();
		for(int i = 0;i<arrayLength;i++){
			JSONObject senObj = array.optJSONObject(i);
			int id = senObj.optInt("id");
			String name = senObj.optString("name");
			int type = senObj.optInt("type");
			boolean pitchon = senObj.optBoolean("pitchon");
			SensorDoor sd = new SensorDoor(id,name,type,pitchon);
			senDoorList.add(sd);
		}
		
		showListViewHeightWidth();
	}

	/**
	 * Callback shared by both adapters. For types 0 and 1, index is a device position. A check
	 * stores the device id in senIndex when the device type is 1 or in doorIndex when it is 2, and
	 * an uncheck removes it. Other device types are ignored. The summary is then rebuilt with door
	 * names first, then sensor names. For type 2, index is a period position and that period is
	 * deleted on the server.
	 */
	@Override
	public void execution(Object... obj) {
		int index = (Integer)obj[0];
		int type = (Integer)obj[1];//0:点击的是checkbox，选中的操作；1:点击的是checkbox，非选中的操作;2:点击的是delete图标
		StringBuffer sbf;
		if(type!=2){
			HashMap<Integer,Integer> doorIndex = deAdapter.getDoorIndex();
			HashMap<Integer,Integer> senIndex = deAdapter.getSenIndex();
			SensorDoor sd = senDoorList.get(index);
			int tp = sd.getType();
			switch(type){
			case 0:
				if(tp==1){
					senIndex.put(index, sd.getId());
				}else if(tp==2){
					doorIndex.put(index, sd.getId());
				}
				break;
			case 1:
				if(tp==1){
					senIndex.remove(index);
				}else if(tp==2){
					doorIndex.remove(index);
				}
				break;
			}
			
			Set<Integer> doorSet = doorIndex.keySet(); 
			Set<Integer> senSet = senIndex.keySet(); 
			
			sbf = new StringBuffer();
			for(int i : doorSet){
				SensorDoor sdr = senDoorList.get(i);
				sbf.append(","+sdr.getName());
			}
			for(int i : senSet){
				SensorDoor sdr = senDoorList.get(i);
				sbf.append(","+sdr.getName());
			}
			if(!"".equals(sbf.toString())){
				device_layout.setTextText(sbf.toString().substring(1));
			}else{
				device_layout.setTextText("");
			}
		}else{
			mLoading.show();
			deletefortifytime(index, homeId,fortifyid);
		}
	}
	
	/**
	 * Request 0 with result code 0 reloads the periods from the server. Request 1 with result code
	 * 0 copies the edited times and week into the row saved in index, without a server call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 0://添加时间段
			switch(resultCode){
			case 0://添加时间段成功
				mLoading.show();
				findfortifytimelist(fortifyid);
				break;
			}
			break;
		case 1://编辑时间段
			switch(resultCode){
			case 0://编辑时间段成功
				if(data!=null){
					Period period = (Period)data.getSerializableExtra("period");
					pList.get(index).setStartTime(period.getStartTime());
					pList.get(index).setEndTime(period.getEndTime());;
					pList.get(index).setWeek(period.getWeek());
					peAdapter.notifyDataSetChanged();
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * Builds the period array sent by updatefortify, one object per period with its id. A week
	 * equal to the localized repeat label is sent as "0". An empty pList gives an empty array.
	 */
	private JSONArray getTimeStr(){
		int size = pList.size();
		JSONArray array = new JSONArray();
		if(size>0){
			for(Period p : pList){
				
				try {
					JSONObject obj = new JSONObject();
					obj.put("startTime", p.getStartTime());
					obj.put("endTime", p.getEndTime());
					if(getResources().getString(R.string.securityalarm_add_mode_repeat_lable).equals(p.getWeek())){
						obj.put("week", "0");
					}else{
						obj.put("week", p.getWeek());
					}
					obj.put("id", p.getId());
					array.put(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return array;
		}else{
			return array;
		}
	}
	

}
