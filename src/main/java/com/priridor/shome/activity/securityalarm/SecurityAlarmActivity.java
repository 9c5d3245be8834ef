/*
 * Lets the user put the current home into one of three alarm states and manage its custom modes:
 * disarm (type 0), fortification (type 1) or a custom mode (type 2). Each SecurityAlarmAction
 * reply arrives on a network callback, which packs it into a Message for the handler, so the list
 * and views change on the thread that built the activity. The field state is set to 1 around
 * setChecked calls made by code, so radioCheck sends no setup request for them. isMode tells the
 * setup-success branch whether to reload the list or just show a toast. selectedRadio holds the
 * radio last confirmed by the server, so a refused request can be rolled back to it.
 */
package com.priridor.shome.activity.securityalarm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.adapter.securityalarm.CustomModeAdapter;
import com.priridor.shome.api.modules.SecurityAlarmAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.AccountHomePermission;
import com.priridor.shome.entity.CustomMode;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.MyCallBack;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.dialog.DialogFactory;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @discrpiton 布防模式  My代表自定义标示       
 */
@SuppressLint("HandlerLeak")
public class SecurityAlarmActivity extends FrameTitleActivity implements
		View.OnClickListener,MyCallBack {
	private int homeId;                                     //家庭Id
	private RadioButton fortification_radio;
	private RadioButton disarm_radio;
	private RadioButton my_mode_radio;
	private RelativeLayout mode_title_layout;
	private LinearLayout mode_layout;
	private Button add_mode_btn;
	private ListView mode_manage_list;                      //自定义模式列表

	private CustomModeAdapter adapter;                      // 列表adapter 
	private ArrayList<CustomMode> modeList = new ArrayList<CustomMode>();          //自定义模式list

	/**
	 * Only the key true is ever used, so this map holds at most one radio: the one whose mode the
	 * server last reported or accepted.
	 */
	private HashMap<Boolean, RadioButton> selectedRadio = new HashMap<Boolean, RadioButton>();

	/**
	 * These codes go in Message.what and choose the handler branch.
	 */
	private static final byte FORTIFYSTATE_SUC = 1;         //获取所有布防模式
	private static final byte FORTIFYSTATE_ERR = 2;
	private static final byte SETUPFORTIFY_SUC = 3;         //设置布防模式
	private static final byte SETUPFORTIFY_ERR = 4;
	private static final byte DELETEFORTIFY_SUC = 5;       //删除自定义模式
	private static final byte DELETEFORTIFY_ERR = 6;
	
	/**
	 * 0 means a check change came from the user. 1 means code is mirroring the server's state;
	 * while it is 1, radioCheck sends nothing and the listener skips the loading dialog.
	 */
	private int state = 0;
	private AppContext appContext;
	private boolean isMode = false;//true:脚本输出     false：用户点击
	/**
	 * Index of the custom mode enabled before the last custom-mode setup request, or -1 for none.
	 * The enabled flags go back to it if the server refuses that request.
	 */
	private int enabledBefore = -1;
	private ImageView line;
	private LoadingDialog mLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMyContentView(R.layout.securityalarm);
		initView();
		addEvent();
		getHomeInfo();
	}

	private void initView() {
		mLoading = new LoadingDialog(mContext);
		appContext = (AppContext) getApplication();
		fortification_radio = (RadioButton) findViewById(R.id.fortification_radio);
		disarm_radio = (RadioButton) findViewById(R.id.disarm_radio);
		my_mode_radio = (RadioButton) findViewById(R.id.my_mode_radio);
		mode_layout = (LinearLayout) findViewById(R.id.mode_layout);
		mode_title_layout = (RelativeLayout) findViewById(R.id.mode_title_layout);
		add_mode_btn = (Button) findViewById(R.id.add_mode_btn);
		mode_manage_list = (ListView) findViewById(R.id.mode_manage_list);
		line = (ImageView) findViewById(R.id.line);
		line.setVisibility(View.INVISIBLE);
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonVisable(View.INVISIBLE);
		titleView.setTitleString(R.string.securityalarm_title);
		adapter = new CustomModeAdapter(this, modeList,this,this);
		mode_manage_list.setAdapter(adapter);
	}

	private void addEvent() {
		add_mode_btn.setOnClickListener(this);             //添加自定义模式
		titleView.setLeftButtonOnClickListener(this);
		fortification_radio.setOnCheckedChangeListener(new OnRadioCheckLisner());
		disarm_radio.setOnCheckedChangeListener(new OnRadioCheckLisner());
		my_mode_radio.setOnCheckedChangeListener(new OnRadioCheckLisner());
		mode_manage_list.setOnItemLongClickListener(new ListViewOnLongClick());      //长按事件
		mode_manage_list.setOnItemClickListener(new ListViewItemOnClick());          //单击事件
	}

	/** 得到家庭id **/
	private void getHomeInfo(){
		AccountHomePermission ah = appContext.getUserHome();     // 当前用户家庭id
		homeId = ah.getHomeId();
		// The dialog is closed by the success branch, by showResultMessage on error, or by the
		// idle-timeout callback.
		mLoading.show();
		fortifyState(homeId);                                    //获取自定义模式数据
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.add_mode_btn:                               //添加自定义模式
			Intent intent = new Intent(mContext,CustomModeAddActivity.class);
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}

	/**获取所有布防模式 **/
	public void fortifyState(int homeId){
		SecurityAlarmAction.fortifyState(homeId, new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					JSONObject result = new JSONObject(resp.getJSON());     //转换成json
					Message msg = handler.obtainMessage();
					if(resp.isSuccess()){
						msg.what = FORTIFYSTATE_SUC;
						msg.obj = result;
					}else{
						msg.what = FORTIFYSTATE_ERR;
						msg.obj = resp.getMessage();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
			// Runs when the connection goes idle without a reply. It is called off the UI thread,
			// so the dialog and the toast are posted with runOnUiThread.
			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						if(mLoading != null){
							mLoading.dismiss();
						}
						UIHelper.ToastMessage(mContext,R.string.loading_time_out);
					}
				});
			}
		});
	}
	
	/**布防模式信息转义 **/
	private void resovelFortifyState(JSONObject obj){
		try {
			if(obj != null){
				// The type says which radio matches the server: 2 is custom, 1 is fortification
				// and 0 is disarm. Any other value leaves the screen unchanged.
				int type = obj.optInt("type");
				if(type == 2){                                      //自定义模式  
					JSONArray array = obj.optJSONArray("datas");
					// The list is replaced only when datas is non-empty. A missing or empty array
					// keeps the previous modeList.
					if(array != null && array.length() > 0){
						modeList.clear();
						int length = array.length();
						for (int i = 0; i < length; i++) {
							JSONObject objChild = array.optJSONObject(i);
							if(objChild != null){
								int id = objChild.optInt("id");
								int enable = objChild.optInt("enabled");        //哪个被激活， 1：激活，0：未激活
								String name = objChild.optString("name");
								CustomMode cm = new CustomMode(id,name,enable);
								modeList.add(cm);
							}
						}
						// 没有激活的模式时默认激活第一个
						Boolean haveChosen = false;
						for (int i = 0; i < modeList.size(); i++) {
							if(modeList.get(i).getEnable() == 1){
								adapter.notifyDataSetChanged();
								haveChosen =true;
								break;
							}
						}
						if(modeList.size() > 0 ){
							// If no mode is enabled, the first one is enabled locally and sent
							// with isMode true, so the success reply shows a toast instead of
							// reloading. enabledBefore is -1, so a refusal clears every flag.
							// Example: with modes [A:0, B:0], A becomes 1 and A's id is sent as
							// type 2.
							if(!haveChosen){
								isMode = true;
								enabledBefore = -1;
								modeList.get(0).setEnable(1);
								setupFortify(homeId,modeList.get(0).getModeId(), 2,2);
								adapter.notifyDataSetChanged();
							}
						}
					}
					selectedRadio.put(true, my_mode_radio);
					// state stays 1 through the explicit radioCheck as well. The change listener
					// fires only when the checked state really changes, so this call still shows
					// the mode layout when the radio was already checked, and it sends no request.
					state = 1;
					my_mode_radio.setChecked(true);
					radioCheck(my_mode_radio.getId(),type);
					state = 0;
					line.setVisibility(View.INVISIBLE);
				}else if(type == 1){                              //护城模式
					selectedRadio.put(true, fortification_radio);
					// Unlike the custom branch, radioCheck is not called directly here. The layout
					// therefore updates only if the radio was not already checked.
					state = 1;
					fortification_radio.setChecked(true);
					state = 0;
				}else if(type == 0){  							 //撤防模式
					selectedRadio.put(true, disarm_radio);
					state = 1;
					disarm_radio.setChecked(true);
					state = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**设置布防模式 **/
	private void setupFortify(int homeid,int fortifyid,final int fortifyType,final int type){
		SecurityAlarmAction.setupFortify(homeId,fortifyid,fortifyType,type,new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					Message msg = handler.obtainMessage();
					if(resp.isSuccess()){
						msg.what = SETUPFORTIFY_SUC;                     //成功
						msg.obj = resp.getMessage();
						// The handler uses arg1 to record which radio the server accepted. A tap
						// on the disarm radio arrives here as fortifyType 0; a custom-list toggle
						// arrives as 2.
						msg.arg1 = fortifyType;                          //类型 自定义，护城，撤防
					}else{
						msg.what = SETUPFORTIFY_ERR;
						msg.obj = resp.getMessage();
						// The handler uses arg1 to know a custom-mode request (type 2) was refused.
						msg.arg1 = type;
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
						if(mLoading != null){
							mLoading.dismiss();
						}
						UIHelper.ToastMessage(mContext,R.string.loading_time_out);
					}
				});
			}
		});
	}
	
	/** 删除自定义模式 **/
	private void deleteFortify(int fortifyid,int homeid,final int index){
		SecurityAlarmAction.deleteFortify(fortifyid,homeid,new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					Message msg = handler.obtainMessage();
					if(resp.isSuccess()){
						msg.what = DELETEFORTIFY_SUC;
						// The list position comes from the long press and is used for removal on
						// success.
						msg.arg1 = index;//删除序号
						msg.obj = resp.getMessage();
					}else{
						msg.what = DELETEFORTIFY_ERR;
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
						if(mLoading != null){
							mLoading.dismiss();
						}
						UIHelper.ToastMessage(mContext,R.string.loading_time_out);
					}
				});
			}
		});
	}
	
	/**radio事件相应**/
	private void radioCheck(int id,int type){
		switch (id) {
			case R.id.fortification_radio:                                               //护城
				// Each branch unchecks the other two radios so only one stays checked. Those
				// unchecks reach the listener with isChecked false, and it ignores them.
				disarm_radio.setChecked(false);
				my_mode_radio.setChecked(false);
				if(mode_layout.getVisibility() == View.VISIBLE){
					mode_layout.setVisibility(View.GONE);
					line.setVisibility(View.VISIBLE);
					mode_title_layout.setVisibility(View.GONE);
				}
				if(state == 0){                                                          //用户点击
					// Built-in modes are sent with fortifyid 0. The request goes out only when
					// state is 0, meaning the user caused the change.
					setupFortify(homeId,0,1,type);
				}
				break;
			case R.id.disarm_radio:                                                  //撤防
				fortification_radio.setChecked(false);
				my_mode_radio.setChecked(false);
				if(mode_layout.getVisibility() == View.VISIBLE){
					mode_layout.setVisibility(View.GONE);
					line.setVisibility(View.VISIBLE);
					mode_title_layout.setVisibility(View.GONE);
				}
				if(state == 0){                                                          //用户点击
					setupFortify(homeId,0,0,type);
				}
				break;
			case R.id.my_mode_radio:
				fortification_radio.setChecked(false);
				disarm_radio.setChecked(false);
				mode_title_layout.setVisibility(View.VISIBLE);
				if(mode_layout.getVisibility() == View.GONE){
					mode_layout.setVisibility(View.VISIBLE);
					line.setVisibility(View.INVISIBLE);
				}
				if(state == 0){
					Log.e("type = ", type+"");
					// A tap on the custom radio sends fortifyid 0 with fortifyType 2. The success
					// reply then reloads the list, because isMode was cleared by the listener.
					setupFortify(homeId,0,2,type);                                      //用户点击
				} 
				break;

			default:
				break;
		}
	}
	
	/**单选radio事件监听**/
	private class OnRadioCheckLisner implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// The loading dialog is shown and isMode cleared only for user taps, and the reply
				// handling dismisses the dialog.
				if(state == 0){//用户点击
					mLoading.show();
					isMode = false;//用户点击
				}
				// The type is always 0 from here. A refused request made by a radio tap therefore
				// comes back with arg1 0, and the custom list flags are not rolled back.
				radioCheck(buttonView.getId(),0);
			}
		}
	}

	/**消息投递**/
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// The dialog is closed before parsing, since parsing may start a new setup request.
			case FORTIFYSTATE_SUC:
				mLoading.dismiss();
				resovelFortifyState((JSONObject)msg.obj);
				break;
			case FORTIFYSTATE_ERR:
				showResultMessage(msg);
				break;
			case SETUPFORTIFY_SUC:  
				// arg1 carries fortifyType. For type 2 without isMode, the reload's
				// FORTIFYSTATE_SUC closes the dialog that is still open from the tap, and no toast
				// is shown.
				int type = msg.arg1;
				if(type == 2){                                       //自定义模式
					selectedRadio.put(true, my_mode_radio);
					if(!isMode){
						fortifyState(homeId);
					}else{                                          //脚本输出
						showResultMessage(msg);
					}
				}else if(type == 0){
					selectedRadio.put(true, disarm_radio);
					showResultMessage(msg);
				}else if(type == 1){
					selectedRadio.put(true, fortification_radio);
					showResultMessage(msg);
				}
				break;
			case SETUPFORTIFY_ERR:
				mLoading.dismiss();
				// The server kept its mode: the radio it last reported or accepted is checked again,
				// and after a refused custom-mode request the custom mode enabled before it.
				if(selectedRadio.get(true) != null){
					state = 1;
					selectedRadio.get(true).setChecked(true);
					state = 0;
				}
				// Example: with three modes and enabledBefore 1, the flags become 0, 1, 0 and the
				// adapter checks position 1. With -1, every flag is cleared.
				if(msg.arg1 == 2){
					for (int i = 0; i < modeList.size(); i++) {
						modeList.get(i).setEnable(i == enabledBefore ? 1 : 0);
					}
					adapter.setCheckedPosition(enabledBefore);
					adapter.notifyDataSetChanged();
				}
				showResultMessage(msg);
				break;
			case DELETEFORTIFY_SUC:
				int index = msg.arg1;
				// The index was taken when the delete was requested.
				modeList.remove(index);
				adapter.notifyDataSetChanged();
				showResultMessage(msg);
				break;
			case DELETEFORTIFY_ERR:
				showResultMessage(msg);
				break;
			}
		}
	};      
	
	/** 弹出Toast消息 **/
	private void showResultMessage(Message msg){
		// msg.obj must be a String. Every caller passes a branch whose obj was set from
		// resp.getMessage().
		mLoading.dismiss();
		UIHelper.ToastMessage(mContext,(String)msg.obj);
	}
	
	/**自定义模式对单项开关监听回调**/
	private int position;
	/**
	 * The adapter calls this with obj[0] as an Integer list position, and an empty list is
	 * ignored. Example: with flags [0, 1, 0] and a tap on position 2, enabledBefore becomes 1, the
	 * flags become [0, 0, 1], and mode 2's id is sent with isMode true, so the reply shows a toast
	 * instead of reloading.
	 */
	@Override
	public void execution(Object... obj) {
		position = (Integer) obj[0];
		if(modeList.size() == 0){
			return ;
		}else{
			// Only one mode is enabled at a time: all are cleared before the chosen one is set.
			// The one enabled before is kept in case the server refuses.
			enabledBefore = -1;
			for (int i = 0; i < modeList.size(); i++) {
				if(modeList.get(i).getEnable() == 1) enabledBefore = i;
				modeList.get(i).setEnable(0);
			}
			modeList.get(position).setEnable(1);
			CustomMode mode =modeList.get(position);
			int fortifyid = mode.getModeId();
			mLoading.show();
			isMode = true;
			setupFortify(homeId,fortifyid, 2,2);
		}
	}
	
	/**接收activity返回值**/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 0 is used for both adding and editing. A result code of 0, the same value
		// as Activity.RESULT_CANCELED, reloads the modes from the server.
		case 0:
			switch (resultCode) {
			case 0:
				mLoading.show();
				fortifyState(homeId);
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}
	
	/**自定义模式列表项长按监听**/
	private class ListViewOnLongClick implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Gives a 50 ms vibration as feedback before the dialog opens.
			vibrator.vibrate(50);
			CustomMode mode = modeList.get(position);
			DialogFactory df = new DialogFactory(SecurityAlarmActivity.this);
			// The mode id and position are captured now. MyConfirmListener treats choice 0 as edit
			// and choice 1 as delete.
			df.showConfirmDialog(new MyConfirmListener(mode.getModeId(),position)); //dialog确定点击监听
			// Returning true consumes the long press, so its release does not also click the item.
			return true;
		}
	}
	
	/**自定义模式列表项点击监听**/
	private class ListViewItemOnClick implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Intent intent = new Intent(SecurityAlarmActivity.this, CustomModeAddActivity.class);
			CustomMode mode = modeList.get(position);
			Bundle bundle = new Bundle();
			// Passes the same extras as the dialog's edit choice, so the editor opens in edit mode
			// for this mode id.
			bundle.putInt("fortifyid",mode.getModeId());
			bundle.putString("type", "edit");
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		}
	}
	
	/**dialog弹出确定点击监听**/
	private class MyConfirmListener implements DialogFactory.ConfirmListener {		
		private int modeId;
		private int index;
		
		private MyConfirmListener(int modeId,int index) {
			this.modeId = modeId;
			this.index = index;
		}
		@Override
		public void onClick(int which) {
			// Any choice other than 0 or 1 does nothing.
			switch(which) {
			case 0:                                                              //编辑
				Intent intent = new Intent(SecurityAlarmActivity.this, CustomModeAddActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("fortifyid",modeId);
				bundle.putString("type", "edit");
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
				break;
			case 1:                                                              //删除
				mLoading.show();
				deleteFortify(modeId,homeId,index);
				break;
			}
		}

	}



}
