/*
 * Shows the doors of the user's home as radio buttons in a left navigation group, displays the
 * chosen door's open and defend state, and lets the user toggle defence or open door-specific
 * screens. onCreate inflates the layout, initView wires the listeners, and initData requests the
 * door list with a loading dialog shown. Socket callbacks never touch views themselves; they post
 * Messages to mHandler, which updates the UI. When the list arrives, addLeftView checks the first
 * button, and the radio listener then sets selectedDoor and requests that door's status.
 * selectedDoor is the shared state that the fortify switch and every navigation click read.
 */
package com.priridor.shome.activity.access;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.activity.electrickey.EkeyActivity;
import com.priridor.shome.activity.history.DoorHistoryActivity;
import com.priridor.shome.activity.monitor.OpenDoorActivity;
import com.priridor.shome.api.modules.DoorAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.Door;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 门禁界面
 */
@SuppressLint("HandlerLeak")
public class RoomAccessActivity extends FrameTitleActivity implements View.OnClickListener {

	/**
	 * Values of Message.what that the callbacks send and mHandler switches on.
	 */
	private static final byte LOAD_DOORS_SUCCESS = 1;
	private static final byte LOAD_DOOR_STATUS_SUCCESS = 2;

	private static final byte SET_FORTIFY_SUCCESS = 3;
	private static final byte SET_FORTIFY_ERROR = 4;

	/**
	 * Shared by the door-list and door-status requests, so both of them dismiss the loading
	 * dialog.
	 */
	private static final byte TIMEOUT = 0x76;
	private static final byte ERROR = 0x77;

	/**
	 * Intent extra keys that pass the selected door to the screens started from onClick.
	 */
	public static final String DOOR_CATCH_KEY = "catchKey";

	public static final String DOOR_ID_KEY = "doorId";

	/**
	 * 状态
	 */
	private TextView mStatus;

	/**
	 * 开门
	 */
	private View mOpenDoor;

	/**
	 * 设防
	 */
	private View mFortify;

	/**
	 * 电子钥匙
	 */
	private View mEKey;

	/**
	 * 门禁历史记录
	 */
	private View mHistory;

	private AppContext appContext;

	/**
	 * Filled by the door-list callback in server order. A radio button's index in mDoorRadioGroup
	 * equals its door's index here, because addLeftView adds the buttons in the same order.
	 */
	private ArrayList<Door> doors;

	/**
	 * 设防开关
	 */
	private CheckBox mFortifySwitch;

	private LoadingDialog mLoading;

	private RadioGroup mDoorRadioGroup;

	/**
	 * Set only by the radio group listener, and stays null until a button is first checked.
	 */
	private Door selectedDoor;
	
	private View rootView;
	
	/**
	 * Hidden until the door list comes back non-empty.
	 */
	private View mRightView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.room_access_layout, null);
		appContext = (AppContext) getApplication();
		setMyContentView(rootView);
		mLoading = new LoadingDialog(mContext);
		initView();
		initData();
	}

	private void initView() {
		titleView.setTitleString(R.string.room_access);
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonVisable(View.GONE);
		titleView.setLeftButtonString(R.string.back);

		mRightView = rootView.findViewById(R.id.sliding_body);
		mRightView.setVisibility(View.GONE);

		mStatus = (TextView) rootView.findViewById(R.id.room_access_status);
		mOpenDoor = rootView.findViewById(R.id.room_access_opendoor);
		mFortify = rootView.findViewById(R.id.room_access_fortify);
		mEKey = rootView.findViewById(R.id.room_access_electric_key);
		mHistory = rootView.findViewById(R.id.room_access_record);

		mStatus.setOnClickListener(this);
		mOpenDoor.setOnClickListener(this);
		mFortify.setOnClickListener(this);
		mEKey.setOnClickListener(this);
		mHistory.setOnClickListener(this);

		mFortifySwitch = (CheckBox) rootView
				.findViewById(R.id.room_access_fortify_switch);


		// A click listener, not a checked-change listener, so the handler's own setChecked calls
		// (status load, reset after failure) send no request. By the time onClick runs, isChecked
		// already holds the new state the user asked for.
		mFortifySwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFortify(selectedDoor.getId(), ((CheckBox) v).isChecked());
			}
		});
		
		mDoorRadioGroup = (RadioGroup) rootView.findViewById(R.id.room_access_radioGroup);
		mDoorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Turns the checked id into a position. This holds only while the group contains
				// nothing but the door buttons, in list order.
				RadioButton radioButton = (RadioButton) findViewById(checkedId);
				int index = mDoorRadioGroup.indexOfChild(radioButton);
				selectedDoor = doors.get(index);
				loadDoorStatus(selectedDoor.getId());
			}
		});
	}
	

	private void initData() {
		doors = new ArrayList<Door>();
		// Runs when the reply arrives, and converts each JSON element to a Door before signalling
		// success.
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					JSONArray datas = model.getList();
					int length = datas.length();
					for (int i = 0; i < length; i++) {
						doors.add(Door.jsonTransformBean(datas.getJSONObject(i)));
					}
					msg.what = LOAD_DOORS_SUCCESS;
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
		// Stays visible until mHandler gets LOAD_DOORS_SUCCESS, TIMEOUT or ERROR.
		mLoading.show();
		DoorAction.findDoorsWithHome(appContext.getUserHome().getHomeId(),
				callback);
	}

	/**
	 * Shows no loading dialog. The result arrives with isOpen in arg1 and isDefend in arg2. optInt
	 * yields 0 for a missing key, so a reply without these fields reads as closed and not
	 * defended.
	 */
	public void loadDoorStatus(int doorId) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					JSONObject jsonObj = new JSONObject(model.getJSON());
					msg.what = LOAD_DOOR_STATUS_SUCCESS;
					msg.arg1 = jsonObj.optInt("isOpen");
					msg.arg2 = jsonObj.optInt("isDefend");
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
		DoorAction.doorStatus(doorId, callback);
	}

	/**
	 * The switch has already flipped on screen before this request is sent. Success only shows a
	 * toast, while failure or time-out flips the switch back in mHandler.
	 */
	private void setFortify(int doorId, boolean defend) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					msg.what = SET_FORTIFY_SUCCESS;
				} else {
					msg.what = SET_FORTIFY_ERROR;
				}
				// The server's message is toasted whether the change succeeded or not.
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				// A time-out resets the switch as a refusal does, with the time-out text.
				Message msg = mHandler.obtainMessage();
				msg.what = SET_FORTIFY_ERROR;
				msg.obj = getString(R.string.loading_time_out);
				msg.sendToTarget();
			}
		};
		DoorAction.setFortify(doorId, defend, callback);
	}

	@Override
	public void onClick(View v) {
		// Every branch except back reads selectedDoor, which is set once the first radio button
		// has been checked.
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.room_access_opendoor:
			Intent openDoor = new Intent(this, OpenDoorActivity.class);
			openDoor.putExtra(DOOR_CATCH_KEY, selectedDoor.getCatchKey());
			openDoor.putExtra(DOOR_ID_KEY, selectedDoor.getId());
			startActivity(openDoor);
			break;
		case R.id.room_access_fortify:
			Intent fortify = new Intent(this, RoomAccessFortifyManageActivity.class);
			fortify.putExtra(DOOR_ID_KEY, selectedDoor.getId());
			startActivity(fortify);
			break;
		case R.id.room_access_electric_key:
			Intent ekey = new Intent(this, EkeyActivity.class);
			ekey.putExtra(DOOR_ID_KEY, selectedDoor.getId());
			startActivity(ekey);
			break;
		case R.id.room_access_record:
			Intent record = new Intent(this, DoorHistoryActivity.class);
			record.putExtra(DOOR_ID_KEY, selectedDoor.getId());
			startActivity(record);
			break;
		default:
			break;
		}
	}

	/**
	 * Created with no Looper argument, so its messages are handled on the thread that builds the
	 * activity, the main thread. That lets it touch views.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DOORS_SUCCESS:
				mLoading.dismiss();
				// An empty door list hides the whole content view instead of showing the door
				// panel.
				if (ValidatorUtils.notEmpty(doors)) {
					addLeftView(doors);
					mRightView.setVisibility(View.VISIBLE);
				}else {
					rootView.setVisibility(View.GONE);
				}
				break;
			case LOAD_DOOR_STATUS_SUCCESS:
				// A status of 0 shows the closed text, and any other value shows open.
				mStatus.setText(msg.arg1 == 0 ? "关闭" : "打开");
				mFortifySwitch.setChecked(msg.arg2 != 0);
				break;
			case SET_FORTIFY_SUCCESS:
				UIHelper.ToastMessage(mContext, (String)msg.obj);
				break;
			case SET_FORTIFY_ERROR:
				// 如果修改失败，则将开关复位，
				mFortifySwitch.setChecked(!mFortifySwitch.isChecked());
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			case TIMEOUT:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			case ERROR:
				mLoading.dismiss();
				String error = (String) msg.obj;
				UIHelper.ToastMessage(mContext, error);
				break;
			}
		};
	};

	/**
	 * Adds one button per door in list order. Checking the first button then fires the group
	 * listener, which selects doors[0] and loads its status.
	 */
	private void addLeftView(ArrayList<Door> doorslist) {
		
		if (ValidatorUtils.notEmpty(doorslist)) {
			for (int i = 0; i < doorslist.size(); i++) {
				RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.left_navigation_radiobutton, null);
				radioButton.setText(doorslist.get(i).getDoorName());
				mDoorRadioGroup.addView(radioButton);
			}
			((RadioButton)mDoorRadioGroup.getChildAt(0)).setChecked(true);
		}else {
			return;
		}
	}
}
