/*
 * Shows one smart-home controller out of a list handed in by the calling screen, and lets the user
 * switch it on or off, run a test, rename it, or pick another controller from the list. onCreate
 * reads the list and the starting index, and initView wires the views and asks the server for the
 * chosen controller's state. selectedControllerIndex is the shared pointer that the switch, test
 * and rename requests all read at the moment they fire. Each request goes through SmarthomeAction
 * with an AcceptorCallback, and its results are moved to the UI thread before views or toasts are
 * touched. Pressing back returns the possibly renamed list and the selected position to the
 * caller.
 */
package com.priridor.shome.activity.smarthome;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.adapter.SimpleSelectionAdapter;
import com.priridor.shome.api.modules.SmarthomeAction;
import com.priridor.shome.entity.AbstractEntity;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.DialogSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备测试
 */
@SuppressLint("HandlerLeak")
public class DeviceControllerActivity extends FrameTitleActivity implements android.view.View.OnClickListener {
	/**
	 * Inflated layout that every findViewById in initView searches.
	 */
	private View rootView;

	/** 控制对象列表 */
	private ArrayList<AbstractEntity> controllers;
	/** ListView */
	private ListView mListView;
	/** 已展示的控制对象 */
	private TextView mName;
	/** 控制对象编码 */
	private TextView mNo;
	/** 控制对象备注 */
	private TextView mNote;
	/** 控制启停 */
	private TextView mSwitch;
	/** 对象更名按钮 */
	private Button mModifyNote;
	/** 选择开关 */
	private CheckBox mNameSwitch;
	/** 控制器开关 */
	private CheckBox mControllerSwitch;

	/**
	 * Highlights the selected row, and its position is what the back button reports as the result
	 * index.
	 */
	private SimpleSelectionAdapter mControllerAdapter;
	/** 当前展示数据的索引 */
	private int selectedControllerIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.shome_device_controller, null);
		setMyContentView(rootView);

		// Both extras come from the caller. The index defaults to 0 and must fall inside the list,
		// since it is passed straight to get().
		controllers = (ArrayList<AbstractEntity>) getIntent().getSerializableExtra("controllers");
		selectedControllerIndex = getIntent().getIntExtra("index", 0);

		// Views, listeners and the adapter are set up only when the list has entries; otherwise
		// the screen stays bare.
		if (!ValidatorUtils.isEmpty(controllers)) {
			initView();
			setupDataToView(controllers.get(selectedControllerIndex));
			mControllerAdapter = new SimpleSelectionAdapter(mContext, controllers);
			mControllerAdapter.setPosition(selectedControllerIndex);
			mListView.setAdapter(mControllerAdapter);
		}
	}

	private void initView() {
		titleView.setTitleString(R.string.shome_device_test_title);
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.test);
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);

		mName = (TextView) rootView.findViewById(R.id.shome_device_controller_name);
		mNo = (TextView) rootView.findViewById(R.id.shome_device_controller_no);
		mNote = (TextView) rootView.findViewById(R.id.shome_device_controller_note);
		mSwitch = (TextView) rootView.findViewById(R.id.shome_device_controller_switch);
		mModifyNote = (Button) rootView.findViewById(R.id.shome_device_controller_note_modify);
		mListView = (ListView) rootView.findViewById(R.id.shome_device_controller_listview);
		mNameSwitch = (CheckBox) rootView.findViewById(R.id.shome_device_controller_names_switch);
		mControllerSwitch = (CheckBox) rootView.findViewById(R.id.shome_device_controller_switch_checkbox);

		// The checkbox is disabled so it never flips itself. The parent row's listener below
		// toggles it in code and swaps the name label for the list, so checked means the list is
		// showing.
		mNameSwitch.setEnabled(false);

		((ViewGroup) mNameSwitch.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNameSwitch.setChecked(!mNameSwitch.isChecked());
				if(mNameSwitch.isChecked()){
					mName.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				} else {
					mName.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}
			}
		});
		
		mControllerSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A CheckBox has already toggled by the time its click listener runs, so isChecked
				// is the new state the user asked for: checked sends 1, unchecked sends 0.
				if(mControllerSwitch.isChecked()){
					openController(controllers.get(selectedControllerIndex).getId(), 1);
				} else {
					openController(controllers.get(selectedControllerIndex).getId(), 0);
				}
				
			}
		});

		mModifyNote.setOnClickListener(this);
		mNameSwitch.setOnClickListener(this);

		// 点击列表的时候，对应的其他界面变量也要一起该变
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AbstractEntity controller = (AbstractEntity) parent.getItemAtPosition(position);
				setupDataToView(controller);
				// The index must be updated here because the switch, test and rename handlers read
				// controllers.get(selectedControllerIndex) when they fire, not the row that was
				// clicked.
				selectedControllerIndex = position;
				mControllerAdapter.setPosition(position);
				mControllerAdapter.notifyDataSetChanged();
				// Fetching again re-syncs the switch with the newly chosen controller.
				getControllerState(controller.getId());
			}
		});
		
		// The state is fetched here for the controller chosen at launch, and again for each row
		// picked from the list.
		getControllerState(controllers.get(selectedControllerIndex).getId());

	}

	/**
	 * The note and switch labels both show the controller's name, so a rename has to update all
	 * three name views, as submit does.
	 */
	private void setupDataToView(AbstractEntity controller) {
		mName.setText(controller.getName());
		mNo.setText(controller.getCode());
		mNote.setText(controller.getName());
		mSwitch.setText(controller.getName());
	}

	/**
	 * The dialog cannot be cancelled and closes on OK. The request goes out right after it is
	 * shown, and only a failed result closes it early with the server's message. A success or a
	 * timeout, whose handler is empty, leaves it open until OK.
	 */
	private void showDilaogAndTesting() {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext);
		builder.setTitle(R.string.alert_dialog_default_title);
		builder.setMessage("正在测试中.\n请注意设备的灯光开启.");
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			}
		});
		final AlertDialog showMessage = builder.create();
		showMessage.show();

		// 发送请求
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(final SimpleData model) throws Exception {
				if (!model.isSuccess()) {
					// runOnUiThread runs the block on the main thread, where toasts and dialogs
					// must be handled.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UIHelper.ToastMessage(mContext, model.getMessage());
							showMessage.dismiss();
						}
					});
				}
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
			}
		};
		SmarthomeAction.testController(controllers.get(selectedControllerIndex).getId(), callback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// The list goes back with any names changed by rename, together with the adapter's
			// position, so the caller can keep its own list in step.
			Intent resultData = new Intent();
			resultData.putExtra("controllers", controllers);
			resultData.putExtra("index", mControllerAdapter.getPosition());
			setResult(RESULT_OK, resultData);
			finish();
			break;
		case R.id.right_button:
			showDilaogAndTesting();
			break;
		case R.id.shome_device_controller_note_modify:
			ModifyNameDialog modify = new ModifyNameDialog(mContext);
			modify.show();
			break;
		}
	}
	
	/**
	 * 开启或者关闭设备
	 */
	private void openController(int id, final int state) {
		// A new loading dialog is made for each call and shown before the request goes out, and
		// both the result and the idle timeout dismiss it.
		final LoadingDialog mLoading = new LoadingDialog(mContext);
		// 发送请求
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(final SimpleData model) throws Exception {
				// For example, checking the box sends state 1. If the server refuses,
				// setChecked(false) below puts the box back to unchecked, and a success just shows
				// the server's message.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLoading.dismiss();
						// 如果返回数据正确
						if (model.isSuccess()) {
							UIHelper.ToastMessage(mContext, model.getMessage());
						} else {
							// The device did not change, so the box goes back to the state it showed.
							mControllerSwitch.setChecked(state != 1);
							UIHelper.ToastMessage(mContext, model.getMessage());
						}
					}
				});
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				// A timeout only closes the loading dialog and shows a notice; the checkbox is
				// left as the user set it.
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
		SmarthomeAction.controllerSwitch(id, state, callback);
	}
	
	/**
	 * 获得设备状态
	 */
	private void getControllerState(int id) {
		final LoadingDialog mLoading = new LoadingDialog(mContext);
		// 发送请求
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(final SimpleData model) throws Exception {
				// 如果返回数据正确
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The switch is enabled only after a successful reply.
						if (model.isSuccess()) {
							mControllerSwitch.setEnabled(true);
							try {
								JSONObject json = new JSONObject(model.getJSON());
								// optInt returns 0 when status is missing or not a number, so
								// anything but 1, including an absent field, shows the box
								// unchecked.
								if(json.optInt("status") == 1){
									mControllerSwitch.setChecked(true);
								} else {
									mControllerSwitch.setChecked(false); 
								}
							} catch (JSONException e) {
								// A parse error leaves the switch enabled but unchanged. The
								// loading dialog is still dismissed below because the exception is
								// caught here.
								e.printStackTrace();
							}
						} else {
							UIHelper.ToastMessage(mContext, model.getMessage().toString());
						}
						mLoading.dismiss();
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
		SmarthomeAction.getControllerState(id, callback);
	}

	/**
	 * 修改名称弹出框
	 */
	private class ModifyNameDialog extends DialogSupport {
		private EditTextSupport mNewNote;
		private View contentView;
		/**
		 * One loading dialog per rename dialog, shown on each submit and dismissed on its reply or
		 * timeout.
		 */
		private LoadingDialog mLoading;

		public ModifyNameDialog(Context context) {
			super(context);
			mLoading = new LoadingDialog(context);
		}

		/**
		 * 初始化
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			contentView = getLayoutInflater().inflate(R.layout.common_modify_name_dialog, null);
			mNewNote = (EditTextSupport) contentView.findViewById(R.id.common_modify_name);
			addLayoutContent(contentView);
			setTitleText(R.string.shome_device_controller_setting_note);
			setDialogHeight(150);

			mOkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request is sent only when the input passes its own validation. The id is
					// read at click time from the currently selected controller.
					boolean isValidate = mNewNote.validate();
					if (isValidate) {
						submit(controllers.get(selectedControllerIndex).getId(), mNewNote.getText().toString());
					}
				}
			});
		}

		/**
		 * 提交
		 */
		private void submit(int id, final String note) {
			// 发送请求
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
				@Override
				public void onResult(final SimpleData model) throws Exception {
					// 如果返回数据正确
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The dialog closes only on success, so after a failure the typed text
							// stays for another try. The server's message is shown either way.
							if (model.isSuccess()) {
								mNote.setText(note);
								mName.setText(note);
								mSwitch.setText(note);
								// Renaming the entity in the list keeps the list rows, and the
								// list returned by the back button, in step with the server.
								controllers.get(selectedControllerIndex).setName(note);
								mControllerAdapter.notifyDataSetChanged();
								dismiss();
							}
							mLoading.dismiss();
							UIHelper.ToastMessage(mContext, model.getMessage());
						}
					});
				}

				@Override
				public void readerOrWriterIdleHandler() throws Exception {
					// A timeout closes only the loading dialog; the rename dialog stays open.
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
			SmarthomeAction.updateController(id, note, callback);
		}
	}

}
