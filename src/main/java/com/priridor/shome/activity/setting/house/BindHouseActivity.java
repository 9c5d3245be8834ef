/*
 * Shows one home's bound devices (doors, a smart-home hub and a property service) and lets the
 * user add, rename or remove them, each through a dialog that sends a request and reacts in its
 * callback. onCreate reads the home from the intent and initView wires the views. When the intent
 * marks an update, loadHouseInfoData fetches the home and posts the parsed result to mHandler,
 * which redraws the labels and refills the shared door list. Successful adds and unbinds call
 * loadHouseInfoData again, so the server reply decides what is shown next. Scan buttons start
 * CaptureActivity with a request code, and onActivityResult routes the scanned text into the add
 * dialog of that kind that was opened last.
 */
package com.priridor.shome.activity.setting.house;

import android.annotation.SuppressLint;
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
import org.json.JSONObject;

/**
 * 绑定硬件设备
 */
@SuppressLint("HandlerLeak")
public class BindHouseActivity extends FrameTitleActivity implements View.OnClickListener {

	/**
	 * Map keys under which onActivityResult passes a scanned value to a dialog's refreshViewData.
	 * Each dialog checks which key is present to choose between its id-code field and its
	 * activation-code field.
	 */
	private static final String BARCODE_ID_KEY = "idBarcode";
	private static final String BARCODE_ACTIVATION_KEY = "activationBarcode";

	/**
	 * Request codes for CaptureActivity. The tens digit picks the dialog (1 smart-home, 2 door, 3
	 * property) and the units digit picks the field (0 id code, 1 activation code). For example,
	 * 21 puts the scan into the door dialog's activation-code field. All six must stay distinct,
	 * because onActivityResult switches on them.
	 */
	private static final int CAPTURE_DOOR_IDCODE_REQUEST_CODE = 20;
	private static final int CAPTURE_DOOR_ACTIVATIONCODE_REQUEST_CODE = 21;
	private static final int CAPTURE_SMARTHOME_IDCODE_REQUEST_CODE = 10;
	private static final int CAPTURE_SMARTHOME_ACTIVATIONCODE_REQUEST_CODE = 11;
	private static final int CAPTURE_PROPERTY_IDCODE_REQUEST_CODE = 30;
	private static final int CAPTURE_PROPERTY_ACTIVATIONCODE_REQUEST_CODE = 31;
	
	/**
	 * Values of msg.what that mHandler switches on. A message with any other value falls through
	 * the switch and is ignored.
	 */
	private static final byte LOAD_HOME_INFO_SUCCESS = 0x01;
	private static final byte LOAD_HOME_INFO_ERROR = 0x02;
	private static final byte TIMEOUT = 0x77;

	/** 修改按钮 **/
	private ImageButton mModifyNameBtn;

	/** 显示当前家庭名称 **/
	private TextView mHouseName;

	/** 添加门禁按钮 **/
	private ImageButton mDoorAddBtn;

	/** 显示门禁设备列表的ListView **/
	private ListView mDoorListView;

	/** 添加智能家居按钮 **/
	private ImageButton mSmarthomeAddBtn;

	/** 显示智能家居的名称 **/
	private TextView mSmarthomeName;

	/** 添加物业按钮 **/
	private ImageButton mPropertyAddBtn;

	/** 显示物业的名称 **/
	private TextView mPropertyName;

	/** 移除智能家居的按钮 **/
	private Button mSmarthomeDeleteBtn;

	/** 移除物业的按钮 **/
	private Button mPropertyDeleteBtn;
	
	/**
	 * Containers for the bound smart-home and property entries. renderViewDatas shows each one and
	 * hides the matching add button, or the reverse, so only one of each pair is visible after a
	 * render.
	 */
	private RelativeLayout mSmarthomeLayout;
	private RelativeLayout mPropertyLayout;

	private DoorListAdapter mDoorListAdapter;

	/** false 为绑定，true 为修改 **/
	private boolean isUpdate;

	/** 传过来的 homeId **/
	private int homeId;
	
	/** 传过来的 homeName **/
	private String homeName;

	/** 家庭的地址 **/
	private String homeAddress;

	/**
	 * The inflated house_bind layout, in which initView looks up every view of the screen.
	 */
	private View rootView;
	/**
	 * mcenter and smarthome stay null until loadHouseInfoData finds the matching JSON object.
	 * renderViewDatas checks them with ValidatorUtils.notEmpty to choose between the bound entry
	 * and the add button.
	 */
	private MCenter mcenter;
	private Smarthome smarthome;

	/**
	 * The list the door adapter holds by reference. After initViewDatas it is only cleared and
	 * refilled, never reassigned, so the adapter keeps seeing the current doors.
	 */
	private ArrayList<Door> homeDoors;

	/**
	 * One loading dialog shared by the activity and all its dialogs. It is created in onCreate
	 * only inside the branch that accepts homeId.
	 */
	private LoadingDialog mLoading;
	/**
	 * The most recently opened add dialog of each kind. onActivityResult delivers scan results to
	 * these fields, so each is null until its add button has been pressed once.
	 */
	private AddDoorDialog addDoorDialog;
	private AddSmarthomeDialog addSmarthomeDialog;
	private AddPropertyServiceDialog addPropertyDialog;
	
	/**
	 * Built as a field initializer during activity construction, so it is tied to the main
	 * thread's looper. Network callbacks post messages here so that all view changes run on that
	 * thread.
	 */
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The door list is refilled from msg.obj, the adapter notified and the list height
			// recomputed here, after the labels are redrawn.
			case LOAD_HOME_INFO_SUCCESS:
				mLoading.dismiss();
				renderViewDatas();
				homeDoors.clear();
				// The unchecked cast holds because LOAD_HOME_INFO_SUCCESS is only sent by
				// loadHouseInfoData, with an ArrayList<Door> as its obj.
				homeDoors.addAll((ArrayList<Door>) msg.obj);
				mDoorListAdapter.notifyDataSetChanged();
				UIHelper.setListViewHeightBasedOnChildren(mDoorListView);
				break;
			// The server's message text is shown as a toast, and the door list and labels keep
			// their previous content.
			case LOAD_HOME_INFO_ERROR: {
				mLoading.dismiss();
				String error = (String) msg.obj;
				UIHelper.ToastMessage(mContext, error);
				break;
			}
			// Only the loading dialog is closed, so any open add or rename dialog stays up with
			// its input for another try.
			case TIMEOUT:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			}
		}
	};
	
	/**
	 * Sets the content view before anything else and then reads the home id from the intent, which
	 * defaults to 0 when the extra is absent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = mInflater.inflate(R.layout.house_bind, null);
		setMyContentView(rootView);

		homeId = getIntent().getIntExtra("homeId", 0);
		// The remaining extras, the loading dialog and all view setup happen only when
		// ValidatorUtils.isEmpty does not reject homeId. Otherwise the layout is shown with
		// nothing bound to it.
		if (!ValidatorUtils.isEmpty(homeId)) {
			isUpdate = getIntent().getBooleanExtra("isUpdate", false);
			homeName = getIntent().getStringExtra("homeName");
			homeAddress = getIntent().getStringExtra(MyHouseActivity.HOME_ADDRESS_KEY);
			mLoading = new LoadingDialog(mContext);
			initView();
		}
	}

	/**
	 * Turns the title bar into a single left "finish" button that closes the activity through
	 * onClick. It then finds the section controls, registers this activity as their click listener
	 * and fills them through initViewDatas. It relies on rootView having been inflated in
	 * onCreate.
	 */
	public void initView() {
		titleView.setRightButtonVisable(View.GONE);
		titleView.setRightButtonSettingVisable(View.GONE);
		titleView.setLeftButtonString(R.string.finish);
		titleView.setTitleVisable(View.VISIBLE);
		titleView.setTitleString(R.string.house_bind_smart_product_title);
		titleView.setLeftButtonOnClickListener(this);
		
		mModifyNameBtn = (ImageButton) rootView.findViewById(R.id.house_bind_modify_name);
		mModifyNameBtn.setOnClickListener(this);
		mHouseName = (TextView) rootView.findViewById(R.id.house_bind_home_name);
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
	 * Binds the adapter to an empty door list before the first render, then draws the labels from
	 * the intent values. Only in update mode is the home requested from the server. In bind mode
	 * mcenter and smarthome stay null, so both add buttons show.
	 */
	private void initViewDatas() {
		homeDoors = new ArrayList<>();
		mDoorListAdapter = new DoorListAdapter(homeDoors);
		mDoorListView.setAdapter(mDoorListAdapter);
		UIHelper.setListViewHeightBasedOnChildren(mDoorListView);
		
		renderViewDatas();
		
		if (isUpdate) loadHouseInfoData();
	}
	
	/**
	 * Redraws from fields alone, so the same call serves the first draw and every later reload. An
	 * empty home, property or smart-home name is shown as the not_available string.
	 */
	private void renderViewDatas() {
		mHouseName.setText(ValidatorUtils.notEmpty(homeName)? homeName : getString(R.string.not_available));
		
		if (ValidatorUtils.notEmpty(mcenter)) {
			String name = ValidatorUtils.notEmpty(mcenter.getName())? mcenter.getName() : getString(R.string.not_available);
			mPropertyName.setText(name);
			mPropertyLayout.setVisibility(View.VISIBLE);
			mPropertyAddBtn.setVisibility(View.GONE);
		} else {
			mPropertyLayout.setVisibility(View.GONE);
			mPropertyAddBtn.setVisibility(View.VISIBLE);
		}
		
		if (ValidatorUtils.notEmpty(smarthome)) {
			String name = ValidatorUtils.notEmpty(smarthome.getName())? smarthome.getName() : getString(R.string.not_available);
			mSmarthomeName.setText(name);
			// The rename listener is set again on every render and reads smarthome only when
			// tapped, so the dialog gets the id and name held at that moment.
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
	 * Shows the loading dialog and sends the request. The reply is parsed in the callback and
	 * handed to mHandler as a message, and the callback itself never touches a view. Each call
	 * sends its own request, and each reply is applied when it arrives.
	 */
	private void loadHouseInfoData() {
		
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					JSONObject singleObject = model.getSingleObject();
					
					// Server values replace the name and address passed in the intent. The rename
					// dialog compares against them.
					homeName = singleObject.optString("homeName");
					homeAddress = singleObject.optString("address");
					
					// A missing "mcenter" or "smartHome" object leaves the previous field value in
					// place. This is why the unbind paths set the field to null themselves.
					JSONObject jsonMcenter = singleObject.optJSONObject("mcenter");
					if (ValidatorUtils.notEmpty(jsonMcenter)) mcenter = MCenter.jsonTransformBean(jsonMcenter);
					
					JSONObject jsonSmarthome = singleObject.optJSONObject("smartHome");
					if (ValidatorUtils.notEmpty(jsonSmarthome)) smarthome = new Smarthome(jsonSmarthome.optInt("id"), jsonSmarthome.optString("name"));

					// The doors are read into a new list here. The handler clears and refills
					// homeDoors on the main thread and notifies the adapter with it.
					ArrayList<Door> loaded = new ArrayList<>();
					JSONArray jsonDoors = singleObject.optJSONArray("doors");
					// Each entry of "doors" becomes a Door through Door.jsonTransformBean. An
					// empty array yields an empty list, which clears the shown doors.
					for(int i=0; i<jsonDoors.length(); i++) {
						loaded.add(Door.jsonTransformBean(jsonDoors.getJSONObject(i)));
					}
					msg.what = LOAD_HOME_INFO_SUCCESS;
					msg.obj = loaded;
				} else {
					// On failure only the server's message goes to the handler, and none of the
					// activity's fields change.
					msg.what = LOAD_HOME_INFO_ERROR;
					msg.obj = model.getMessage();
				}
				// Each branch sends exactly one message. An exception thrown while parsing leaves
				// onResult before this line, so no message is sent for that reply.
				msg.sendToTarget();
			}

			// Reported to the user as a time-out: posts TIMEOUT, which closes the loading dialog
			// and shows the time-out toast.
			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
		};
		
		mLoading.show();
		HomeAction.loadHomeInfo(homeId, callback);
	}
	
	/**
	 * One listener for every button on the screen, chosen by view id. Each add button creates a
	 * new dialog and stores it in its field so scan results can find it. The two remove buttons
	 * ask for confirmation before any request is sent.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.house_bind_add_door:
			addDoorDialog = new AddDoorDialog(mContext);
			addDoorDialog.show();
			break;
		case R.id.house_bind_add_smarthome:
			addSmarthomeDialog = new AddSmarthomeDialog(mContext);
			addSmarthomeDialog.show();
			break;
		case R.id.house_bind_smarthome_remove:
			UIHelper.buildSimpleAlertDialog(mContext, getString(R.string.house_bind_smarthome_remove_msg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The id is read from smarthome at the moment the user confirms, not when the
					// confirmation dialog was built.
					removeSmarthomeApi(smarthome.getId());
				}
			}).show();
			break;
		case R.id.house_bind_add_property:
			addPropertyDialog = new AddPropertyServiceDialog(mContext);
			addPropertyDialog.show();
			break;
		case R.id.house_bind_property_remove:
			UIHelper.buildSimpleAlertDialog(mContext, getString(R.string.house_bind_property_remove_msg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The property service is unbound by home id; the mcenter entry itself is not
					// sent.
					unbindPropertyApi(homeId);
				}
			}).show();
			break;
		case R.id.left_button:
			this.finish();
			break;
		case R.id.house_bind_modify_name: 
			// The rename dialog starts from the label's text. That text holds the latest
			// successful rename, or the not_available placeholder when the home has no name.
			String homeName = mHouseName.getText().toString();
			ModifyHouseDialog modifyHouse = new ModifyHouseDialog(mContext, homeName, homeAddress);
			modifyHouse.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * On success it reloads the home and clears smarthome. The reload only sends a request, and
	 * mHandler handles its reply after this runnable has finished. The null is therefore already
	 * in place when renderViewDatas runs, and the add button reappears. The server's message is
	 * toasted whether or not the call succeeded.
	 */
	private void removeSmarthomeApi(final int smarthomeId) {

		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(final SimpleData model) throws Exception {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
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
	 * Follows the same steps as removeSmarthomeApi, but for mcenter: it is cleared after the
	 * reload is requested and before its reply is rendered. The homeId parameter hides the field
	 * of the same name.
	 */
	private void unbindPropertyApi(final int homeId) {

		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(final SimpleData model) throws Exception {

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
	 * Acts only on RESULT_OK, so a cancelled scan changes nothing. The text from the "scan_result"
	 * extra goes into a one-entry map under the id or activation key. The add dialog matching the
	 * request code then takes it through refreshViewData. Request codes not listed are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAPTURE_DOOR_IDCODE_REQUEST_CODE:
				result.put(BARCODE_ID_KEY, data.getStringExtra("scan_result"));
				addDoorDialog.refreshViewData(result);
				break;
			case CAPTURE_DOOR_ACTIVATIONCODE_REQUEST_CODE:
				result.put(BARCODE_ACTIVATION_KEY, data.getStringExtra("scan_result"));
				addDoorDialog.refreshViewData(result);
				break;
			case CAPTURE_SMARTHOME_IDCODE_REQUEST_CODE:
				result.put(BARCODE_ID_KEY, data.getStringExtra("scan_result"));
				addSmarthomeDialog.refreshViewData(result);
				break;
			case CAPTURE_SMARTHOME_ACTIVATIONCODE_REQUEST_CODE:
				result.put(BARCODE_ACTIVATION_KEY, data.getStringExtra("scan_result"));
				addSmarthomeDialog.refreshViewData(result);
				break;
			case CAPTURE_PROPERTY_IDCODE_REQUEST_CODE:
				result.put(BARCODE_ID_KEY, data.getStringExtra("scan_result"));
				addPropertyDialog.refreshViewData(result);
				break;
			case CAPTURE_PROPERTY_ACTIVATIONCODE_REQUEST_CODE:
				result.put(BARCODE_ACTIVATION_KEY, data.getStringExtra("scan_result"));
				addPropertyDialog.refreshViewData(result);
				break;
			}
		}
	}

	/**
	 * Collects a door name, id code and activation code, typed or scanned, and binds the door to
	 * homeId. The dialog closes only on success; a failure or time-out leaves it open with the
	 * input intact.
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
			contentView = getLayoutInflater().inflate(R.layout.house_bind_door_dialog , null);
			initView();
		}
		
		/**
		 * Runs after contentView is inflated in onCreate. mOkButton is not declared in this class;
		 * it is routed to this dialog's onClick together with the two scan buttons.
		 */
		private void initView() {
			addLayoutContent(contentView);
			setTitleText(R.string.house_bind_door_title);
			setDialogHeight(270);
			
			mDoorName = (EditTextSupport) contentView.findViewById(R.id.house_bind_door_name);
			mIdCode = (EditTextSupport) contentView.findViewById(R.id.house_bind_door_id_code);
			mActivedCode = (EditTextSupport) contentView.findViewById(R.id.house_bind_door_actived_code);
			
			mScanIdCode = (ImageButton) contentView.findViewById(R.id.house_bind_door_id_code_scan);
			mScanIdCode.setOnClickListener(this);
			mScanActivedCode = (ImageButton) contentView.findViewById(R.id.house_bind_door_actived_code_scan);
			mScanActivedCode.setOnClickListener(this);
			mOkButton.setOnClickListener(this);
			
		}

		/**
		 * The bind is sent only when all three fields pass validate, checked left to right and
		 * stopping at the first failure. The two scan cases differ only in the request code, and
		 * that code decides which field the result fills.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_ok_btn:
				
				if (mDoorName.validate() && mIdCode.validate() && mActivedCode.validate()) {
					mLoading.show();
					String doorName = mDoorName.getText().toString();
					String code = mIdCode.getText().toString();
					String activationCode = mActivedCode.getText().toString();
					
					submit(doorName, code, activationCode);
				}
				break;
			case R.id.house_bind_door_id_code_scan:
				startActivityForResult(new Intent(mContext, CaptureActivity.class), CAPTURE_DOOR_IDCODE_REQUEST_CODE);
				break;
			case R.id.house_bind_door_actived_code_scan:
				startActivityForResult(new Intent(mContext, CaptureActivity.class), CAPTURE_DOOR_ACTIVATIONCODE_REQUEST_CODE);
				break;
			}
		}
		
		/**
		 * On success the dialog closes and the home is reloaded, so the new door arrives through
		 * mHandler's door-list refill. On failure the server's message is toasted. A time-out goes
		 * through mHandler's TIMEOUT case.
		 */
		private void submit(final String doorName, final String code, final String activationCode) {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
				@Override
				public void onResult(SimpleData model) throws Exception {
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
			DoorAction.bind(homeId, code, doorName, activationCode, callback);
		}
		
		/**
		 * Writes only the fields whose key is present. Scanning the id code therefore keeps any
		 * activation code already entered. A map that ValidatorUtils.isEmpty rejects changes
		 * nothing.
		 */
		@Override
		public void refreshViewData(Map<String, Object> data) {
			if (!ValidatorUtils.isEmpty(data)) {
				if (data.containsKey(BARCODE_ID_KEY)) {
					mIdCode.setText((String)data.get(BARCODE_ID_KEY));
				}
				if (data.containsKey(BARCODE_ACTIVATION_KEY)) {
					mActivedCode.setText((String)data.get(BARCODE_ACTIVATION_KEY));
				}
			}
		}
	}

	/**
	 * 绑定物业服务
	 *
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
			contentView = getLayoutInflater().inflate(R.layout.house_bind_property_dialog , null);
			initView();
		}
		
		private void initView() {
			addLayoutContent(contentView);
			setTitleText(R.string.house_bind_property_title);
			setDialogHeight(220);
			
			mIdCode = (EditTextSupport) contentView.findViewById(R.id.house_bind_property_id_code);
			mActivedCode = (EditTextSupport) contentView.findViewById(R.id.house_bind_property_actived_code);
			
			mScanIdCode = (ImageButton) contentView.findViewById(R.id.house_bind_property_id_code_scan);
			mScanIdCode.setOnClickListener(this);
			mScanActivedCode = (ImageButton) contentView.findViewById(R.id.house_bind_property_actived_code_scan);
			mScanActivedCode.setOnClickListener(this);
			mOkButton.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_ok_btn:
				
				// Unlike the door and smart-home dialogs there is no name field. Both codes must
				// pass validate before the loading dialog is shown and the request is sent.
				if (mIdCode.validate() && mActivedCode.validate()) {
					mLoading.show();
					String code = mIdCode.getText().toString();
					String activationCode = mActivedCode.getText().toString();
					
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
		
		/**
		 * Binds the property service to homeId. On success the dialog closes and the home is
		 * reloaded. If the reply carries an "mcenter" object, renderViewDatas then swaps the add
		 * button for the property entry.
		 */
		private void submit(final String code, final String activationCode) {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
				@Override
				public void onResult(SimpleData model) throws Exception {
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
			HomeAction.bindPropertyService(homeId, code, activationCode, callback);
		}
		
		/**
		 * Uses the same key-by-key fill as the door dialog: a scan replaces only the field it was
		 * started for.
		 */
		@Override
		public void refreshViewData(Map<String, Object> data) {

			if (!ValidatorUtils.isEmpty(data)) {
				if (data.containsKey(BARCODE_ID_KEY)) {
					mIdCode.setText((String)data.get(BARCODE_ID_KEY));
				}
				if (data.containsKey(BARCODE_ACTIVATION_KEY)) {
					mActivedCode.setText((String)data.get(BARCODE_ACTIVATION_KEY));
				}
			}
		}
	}
	
	/**
	 * 绑定智能家居
	 *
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
			contentView = getLayoutInflater().inflate(R.layout.house_bind_smarthome_dialog , null);
			initView();
		}
		
		private void initView() {
			addLayoutContent(contentView);
			setTitleText(R.string.house_bind_smarthome_title);
			setDialogHeight(270);
			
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
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_ok_btn:
				
				// Name, id code and activation code are validated in that order, and the first
				// failure stops the check with nothing sent.
				if (mSmarthomeName.validate() && mIdCode.validate() && mActivedCode.validate()) {
					mLoading.show();
					String name = mSmarthomeName.getText().toString();
					String code = mIdCode.getText().toString();
					String activationCode = mActivedCode.getText().toString();
					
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
		
		/**
		 * On success the reload fills smarthome from the reply's "smartHome" object. The section
		 * then switches from the add button to the named entry. On failure the dialog stays open
		 * and the server's message is toasted.
		 */
		private void submit(final String name, final String code, final String activationCode) {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
				@Override
				public void onResult(SimpleData model) throws Exception {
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
			SmarthomeAction.BindSmarthome(homeId, name, code, activationCode, callback);
		}
		
		/**
		 * A scan result replaces only the field whose key is in the map; the name field is never
		 * filled by a scan.
		 */
		@Override
		public void refreshViewData(Map<String, Object> data) {

			if (!ValidatorUtils.isEmpty(data)) {
				if (data.containsKey(BARCODE_ID_KEY)) {
					mIdCode.setText((String)data.get(BARCODE_ID_KEY));
				}
				if (data.containsKey(BARCODE_ACTIVATION_KEY)) {
					mActivedCode.setText((String)data.get(BARCODE_ACTIVATION_KEY));
				}
			}
		}
	}

	/**
	 * Renders each Door as a row showing its name and a remove button, and a tap on the row opens
	 * ModifyDoorDialog. The list it reads is homeDoors itself, so mHandler's refill appears once
	 * notifyDataSetChanged is called.
	 */
	class DoorListAdapter extends BaseAdapter {

		private ArrayList<Door> datas;
		
		DoorListAdapter(ArrayList<Door> datas) {
			this.datas = datas;
		}
		
		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Door getItem(int position) {
			return datas.get(position);
		}

		/**
		 * Row ids are positions, not door ids. The door id is read through getItem wherever a
		 * request needs it.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given and keeps its DoorItemView holder in the tag.
		 * findViewById therefore runs only when a row is first inflated.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			DoorItemView itemView;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.house_bind_door_item, parent, false);
				itemView = new DoorItemView();
				itemView.mName = (TextView) convertView.findViewById(R.id.house_bind_door_item_name);
				itemView.mDelete = (Button) convertView.findViewById(R.id.house_bind_door_item_remove);
				convertView.setTag(itemView);
			} else {
				itemView = (DoorItemView)convertView.getTag();
			}
			// The remove and row-click listeners are set on every bind, so a recycled view acts on
			// the door it now shows.
			itemView.mDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 移除设备
					UIHelper.buildSimpleAlertDialog(mContext, getString(R.string.house_bind_door_remove_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The door is looked up by position when the user confirms removal,
							// not when the row was drawn.
							unbindDoor(getItem(position).getId());
						}
					}).show();
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ModifyDoorDialog dialog = new ModifyDoorDialog(mContext, position);
					dialog.show();
				}
			});
			
			itemView.mName.setText(getItem(position).getDoorName());
			return convertView;
		}

		/**
		 * On success the whole home is reloaded instead of the row being removed locally, so the
		 * list matches the server reply. On failure the message is toasted and the list is left as
		 * it is.
		 */
		private void unbindDoor(int doorId) {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
				@Override
				public void onResult(SimpleData model) throws Exception {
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
		 * Holder for a row's name label and remove button, stored in the row view's tag by
		 * getView.
		 */
		class DoorItemView {
			TextView mName;
			Button mDelete;
		}
		
		
		
		/**
		 * Renames one door. The Door is fetched by position when the dialog is built, its current
		 * name is shown, and the new name is sent with that door's id.
		 */
		class ModifyDoorDialog extends DialogSupport implements View.OnClickListener {

			private View contentView;
			
			private TextView mOldName;
	 		private EditTextSupport mNewName;
	 		
	 		private int position;
	 		private Door door;
	 		
			public ModifyDoorDialog(Context context, int position) {
				super(context);
				this.position = position;
		 		this.door = getItem(position);
			}

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				contentView = getLayoutInflater().inflate(R.layout.house_bind_modify_item_dialog , null);
				initView();
			}
			
			private void initView() {
				addLayoutContent(contentView);
				setTitleText(R.string.house_bind_modify_door_title);
				setDialogHeight(200);
				
				mOldName = (TextView) contentView.findViewById(R.id.house_bind_modify_item_old_name);
				mOldName.setText(door.getDoorName());
				mNewName = (EditTextSupport) contentView.findViewById(R.id.house_bind_modify_item_new_name);
				mOkButton.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_ok_btn:
					
					boolean isDoorName = mNewName.validate();
					if (isDoorName) {
						mLoading.show();
						String doorName = mNewName.getText().toString();
						submit(doorName);
					}
					break;
				}
			}
			
			/**
			 * On success the name is changed in the list entry and the adapter redraws, with no
			 * reload from the server.
			 */
			private void submit(final String doorName) {
				AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
					@Override
					public void onResult(SimpleData model) throws Exception {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mLoading.dismiss();
								if (model.isSuccess()) {
									dismiss();
									// The entry is looked up again by the stored position when the
									// reply arrives.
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
	 * Edits the home's name and address. The name box is filled from the label, while the address
	 * box is left as the layout defines it. The values typed in are compared against the name and
	 * address the dialog was opened with.
	 */
	private class ModifyHouseDialog extends DialogSupport {

		private View contentView;
		
		private String name;
		private String address;
		
		private EditTextSupport mName;
		private EditTextSupport mAddress;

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
			addLayoutContent(contentView);
			setTitleText(R.string.house_bind_modify_title);
			setDialogHeight(200);

			mName = (EditTextSupport) contentView.findViewById(R.id.dialog_house_name);
			mName.setText(name);
			mAddress = (EditTextSupport) contentView.findViewById(R.id.dialog_house_address);
			
			mOkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String homeName = mName.getText().toString();
					String homeAddress = mAddress.getText().toString();
					// When both texts equal the values passed in, the dialog just closes and no
					// request is made. A null stored address never equals the typed text, so in
					// that case a request always follows.
					if (homeName.equals(name) && homeAddress.equals(address)) {
						dismiss();
					} else {
						if (mName.validate() && mAddress.validate()) {
							mLoading.show();
							// An empty address box means keep the current address, so the stored
							// one is sent instead. For example, a new name with a blank address
							// sends the new name with the old address.
							homeAddress = ValidatorUtils.isEmpty(homeAddress) ? address : homeAddress;
							submit(homeName, homeAddress);
						}
					}
				}
			});
		}

		/**
		 * The address parameter hides the dialog's address field, and this parameter is what is
		 * copied into the activity's homeAddress on success. The server's message is toasted in
		 * both outcomes. On failure the dialog stays open.
		 */
		private void submit(final String homeName, String address) {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
				@Override
				public void onResult(SimpleData model) throws Exception {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mLoading.dismiss();
							if (model.isSuccess()) {
								// The label and homeAddress take what was sent, so the next dialog starts from it.
								mHouseName.setText(homeName);
								homeAddress = address;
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
			HomeAction.update(homeId, address, homeName, callback);
		}
	}
	
	/**
	 * Renames the bound smart-home entry by its id and shows the old name above the input.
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
			addLayoutContent(contentView);
			setTitleText(R.string.house_bind_modify_smarthome_title);
			setDialogHeight(200);
			
			mOldName = (TextView) contentView.findViewById(R.id.house_bind_modify_item_old_name);
			mOldName.setText(oldName);
			mNewName = (EditTextSupport) contentView.findViewById(R.id.house_bind_modify_item_new_name);
			mOkButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_ok_btn:
				
				// If validate fails nothing is sent. Unlike the door rename, the loading dialog is
				// shown in submit rather than here.
				boolean isName = mNewName.validate();
				if (isName) {
					String name = mNewName.getText().toString();
					submit(name);
				}
				break;
			}
		}
		
		/**
		 * On success only the mSmarthomeName label changes. The smarthome object keeps the name
		 * read by the last load until loadHouseInfoData runs again.
		 */
		private void submit(final String name) {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
				@Override
				public void onResult(SimpleData model) throws Exception {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mLoading.dismiss();
							if (model.isSuccess()) {
								dismiss();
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
	 * Implemented by the three add dialogs. refreshViewData takes a map keyed by BARCODE_ID_KEY
	 * and/or BARCODE_ACTIVATION_KEY.
	 */
	interface DialogOnRefreshViewData {
		public void refreshViewData(Map<String, Object> data);
	}

	/**
	 * Id and name of the bound smart-home, built in loadHouseInfoData from the "smartHome" object.
	 * If those keys are missing, optInt and optString supply 0 and an empty name.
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
