/*
 * Shows the electric keys of one door in a pull-to-refresh list and lets the user add, rename,
 * enable or disable, and delete them through EkeyAction calls. Each call takes an AcceptorCallback
 * whose result or idle timeout is turned into a Message for mHandler, which dismisses the loading
 * dialog, updates the shared keys list and tells the adapter. The adapter and the handler use the
 * same keys instance, so every list change must be followed by notifyDataSetChanged. Row buttons
 * and the two dialogs start the calls, passing the row position and the key id.
 */
package com.priridor.shome.activity.electrickey;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.EkeyAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.EKey;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.DateUtil;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.NewDataToast;
import com.priridor.shome.widget.PullToRefreshListView;
import com.priridor.shome.widget.dialog.DialogSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Handler message codes: 1 is a first load, 2 a pull refresh, and the named byte constants cover
 * the other results; all must stay distinct because one switch handles them.
 */
@SuppressLint("HandlerLeak")
public class EkeyActivity extends FrameTitleActivity implements View.OnClickListener {

	private AppContext appContext;
	private PullToRefreshListView mEKeyListview;
	private ElectricKeyAdapter mEKeyAdapter;
	private LoadingDialog mLoading;
	/**
	 * Shared list that backs ElectricKeyAdapter; it is created only in initData and is refilled in
	 * place rather than replaced.
	 */
	private ArrayList<EKey> keys;
	/**
	 * Holds the last add dialog opened, so the EKEY_ADD_SUCCESS case can dismiss it.
	 */
	private AddEKeyDialog mAddKeyDialog;
	/**
	 * Door whose keys are listed and to which new keys are added; 0 when the intent has no such
	 * extra.
	 */
	private int doorId;

	private View rootView;

	/**
	 * Values for msg.what on failure and on a reader or writer idle timeout.
	 */
	private final static byte ERROR = 118;
	private final static byte TIMEOUT = 119;

	/**
	 * Values for msg.what after each successful key operation, matched by cases in mHandler.
	 */
	private final static byte EKEY_UPDATE_SUCCESS = 17;
	private final static byte EKEY_ENABLED_SUCCESS = 18;
	private final static byte EKEY_DELETE_SUCCESS = 19;
	private final static byte EKEY_ADD_SUCCESS = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.electric_key_layout, null);
		setMyContentView(rootView);
		appContext = (AppContext) getApplication();
		doorId = getIntent().getIntExtra("doorId", 0);
		mLoading = new LoadingDialog(mContext);
		initView();
		// With no doorId neither the list nor the adapter is built and nothing is loaded.
		if (doorId != 0) {
			initData();
		}
	}

	private void initView() {
		titleView.setTitleString(R.string.electric_key);
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.add);

		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);

		mEKeyListview = (PullToRefreshListView) findViewById(R.id.electric_key_listview);
		// A pull refresh reloads quietly, with no loading dialog, and reports the count of new
		// keys.
		mEKeyListview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadKeyData(true);
			}
		});
	}

	private void initData() {
		keys = new ArrayList<EKey>();
		mEKeyAdapter = new ElectricKeyAdapter(keys);
		mEKeyListview.setAdapter(mEKeyAdapter);
		loadKeyData(false);
	}

	/**
	 * Fetches all keys of doorId and posts the parsed list to mHandler; isRefresh picks message 2
	 * with a new-key count or message 1 with none, and also marks failures so the refresh
	 * indicator can be closed.
	 */
	private void loadKeyData(final boolean isRefresh) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					JSONArray list = model.getList();
					ArrayList<EKey> result = new ArrayList<EKey>();
					int newDataCount = 0;
					// An empty list from the server gives an empty result, which the handler will
					// still copy over keys.
					if (ValidatorUtils.notEmpty(list)) {
						for (int i = 0; i < list.length(); i++) {
							EKey item = EKey.jsonTransformBean(list
									.getJSONObject(i));
							result.add(item);
						}
					}
					// New keys are those whose id is absent from the current list; for example
					// current ids 1 and 2 and fetched ids 2, 3 and 4 give newDataCount 2. An empty
					// current list counts every fetched key as new.
					if (isRefresh) {
						if (keys.size() > 0) {
							for (EKey newData : result) {
								boolean isSame = false;
								for (EKey oldData : keys) {
									if (newData.getId() == oldData.getId()) {
										isSame = true;
										break;
									}
								}
								if (!isSame) {
									newDataCount++;
								}
							}
						} else {
							newDataCount = result.size();
						}
						msg.what = 2;
						msg.arg1 = newDataCount;
					} else {
						msg.what = 1;
					}
					// The handler empties and refills keys in place on the main thread, because the
					// adapter holds this same ArrayList instance and must see the change together
					// with notifyDataSetChanged.
					msg.obj = result;
				} else {
					msg.what = ERROR;// 服务器异常
					msg.obj = model.getMessage();
					// arg2 1 marks a failed pull refresh, whose indicator the handler closes.
					msg.arg2 = isRefresh ? 1 : 0;
				}
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;// 超时
				msg.arg2 = isRefresh ? 1 : 0;
				msg.sendToTarget();
			}
		};
		// The pull-to-refresh view shows its own progress, so the dialog is shown only for the
		// first load.
		if (!isRefresh) {
			mLoading.show();
		}
		EkeyAction.findAllEkeys(doorId, callback);
	}

	/**
	 * Renames the key with the given id; on success the callback renames the EKey at index before
	 * the handler redraws the list.
	 */
	protected void updateName(final int index, int id, final String newName) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();

				if (model.isSuccess()) {
					// index is the row position captured when the row was bound, so it must still
					// match the same key when the reply arrives.
					EKey eKey = keys.get(index);
					eKey.setName(newName);
					msg.what = EKEY_UPDATE_SUCCESS;
				} else {
					msg.what = ERROR;
				}
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;// 超时
				msg.sendToTarget();
			}
		};
		mLoading.show();
		EkeyAction.updateEkeyWithName(id, newName, callback);
	}

	/**
	 * Sends the new enabled state of one key; on success the EKey at index takes that state, and
	 * the toggle already shows it, so the handler only toasts.
	 */
	protected void enableOrDisableEKey(final int index, int id,
			final boolean status) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					keys.get(index).setEnabled(status);
					msg.what = EKEY_ENABLED_SUCCESS;
				} else {
					msg.what = ERROR;
				}
				msg.obj = model.getMessage();
				msg.sendToTarget();

			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;// 超时
				msg.sendToTarget();
			}
		};
		mLoading.show();
		EkeyAction.enableOrDisableEkey(id, status, callback);
	}

	/**
	 * Deletes the key by id; index is the row position whose entry the handler removes after a
	 * successful reply.
	 */
	protected void deleteEKey(final int index, int id) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					// The handler removes the position in EKEY_DELETE_SUCCESS, where the adapter is
					// notified.
					msg.arg1 = index;
					msg.what = EKEY_DELETE_SUCCESS;
				} else {
					msg.what = ERROR;
				}
				msg.obj = model.getMessage();
				msg.sendToTarget();

			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;// 超时
				msg.sendToTarget();
			}
		};
		mLoading.show();

		EkeyAction.deleteEkeyById(id, callback);
	}

	/**
	 * Runs on the thread that created the activity, so every view and adapter update happens
	 * there; each case dismisses the loading dialog it may have shown.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Replaces the list contents wholesale, so the first load and later loads never
			// duplicate rows.
			case 1:// loadKeyData
				mLoading.dismiss();
				keys.clear();// 先清除原有数据
				keys.addAll((ArrayList<EKey>) msg.obj);
				mEKeyAdapter.notifyDataSetChanged();
				break;
			// The toast sound follows the app sound setting only when there are new keys; with
			// none it stays silent.
			case 2:// onRefresh
				int newDataCount = msg.arg1;
				if (newDataCount > 0) {
					NewDataToast.makeText(mContext,
							getString(R.string.new_data_toast_message, newDataCount),
							appContext.isAppSound()).show();
				} else {
					NewDataToast.makeText(mContext,
							getString(R.string.new_data_toast_none), false)
							.show();
				}
				keys.clear();
				keys.addAll((ArrayList<EKey>) msg.obj);
				mEKeyAdapter.notifyDataSetChanged();
				mEKeyListview.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ DateUtil.transformDate("yyyy-MM-dd HH:mm"));// 显示更新的时间
				mEKeyListview.setSelection(0);// 显示第一条
				break;
			// The name was already changed on the EKey in the callback, so only a redraw is
			// needed.
			case EKEY_UPDATE_SUCCESS:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				mEKeyAdapter.notifyDataSetChanged();
				break;
			case EKEY_ENABLED_SUCCESS:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			// msg.arg1 carries the position from deleteEKey; removing by int index uses
			// ArrayList.remove(int), not remove(Object).
			case EKEY_DELETE_SUCCESS:
				mLoading.dismiss();
				keys.remove(msg.arg1);
				mEKeyAdapter.notifyDataSetChanged();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			// The new key was added to keys by a Runnable posted before this message, so the
			// redraw here already includes it.
			case EKEY_ADD_SUCCESS:
				mLoading.dismiss();
				mAddKeyDialog.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				mEKeyAdapter.notifyDataSetChanged();
				break;
			// arg2 is 1 only for a failed pull refresh; other calls leave it 0, so the refresh
			// indicator is closed only when it was open.
			case ERROR:
				mLoading.dismiss();
				if (msg.arg2 == 1) mEKeyListview.onRefreshComplete((String) msg.obj);
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			case TIMEOUT:
				mLoading.dismiss();
				if (msg.arg2 == 1) mEKeyListview.onRefreshComplete(getString(R.string.loading_time_out));
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			// A new add dialog is made on each tap and kept in mAddKeyDialog for later dismissal.
			mAddKeyDialog = new AddEKeyDialog(mContext);
			mAddKeyDialog.show();
			break;
		}
	}

	/**
	 * Adapter over the activity's keys list; it keeps the same reference, so changes to keys show
	 * after notifyDataSetChanged.
	 */
	class ElectricKeyAdapter extends BaseAdapter {

		private ArrayList<EKey> datas;

		public ElectricKeyAdapter(ArrayList<EKey> datas) {
			this.datas = datas;
		}

		@Override
		public int getCount() {
			// A null or empty list gives zero rows.
			return ValidatorUtils.isEmpty(datas) ? 0 : datas.size();
		}

		@Override
		public EKey getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so it does not follow a key when rows are removed or
			// reloaded.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			EKeyItemView itemView;
			final EKey eKey = getItem(position);
			// Row views are inflated once and their child views cached in an EKeyItemView tag for
			// recycled rows.
			if (convertView == null) {
				itemView = new EKeyItemView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.electrickey_item_layout, null);

				itemView.mName = (TextView) convertView
						.findViewById(R.id.electric_key_item_text);
				itemView.mEnabled = (ToggleButton) convertView
						.findViewById(R.id.electric_key_item_switch);
				itemView.mRemove = (Button) convertView
						.findViewById(R.id.electric_key_item_delbtn);
				convertView.setTag(itemView);
			} else {
				itemView = (EKeyItemView) convertView.getTag();
			}
			// Set on every bind, so a reused row acts on the key it now shows.
			itemView.mName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ModifyEKeyDialog modifyName = new ModifyEKeyDialog(
							mContext, position, eKey.getId());
					modifyName.show();
				}
			});
			itemView.mEnabled.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean checked = ((ToggleButton) v).isChecked();
					// The toggle has already flipped when onClick runs, so isChecked is the state
					// to send.
					enableOrDisableEKey(position, eKey.getId(), checked);
				}
			});
			itemView.mRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = UIHelper
							.buildSimpleAlertDialog(mContext, getString(R.string.ekey_delete_message,
									eKey.getName()),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Runs only when the user confirms the alert whose
											// message names the key.
											deleteEKey(position,
													eKey.getId());
										}
									});
					builder.show();
				}
			});
			itemView.mName.setText(eKey.getName());
			itemView.mEnabled.setChecked(eKey.isEnabled());
			return convertView;
		}

		class EKeyItemView {
			TextView mName;
			ToggleButton mEnabled;
			Button mRemove;
		}
	}

	/**
	 * Dialog for a new key; it asks for the code twice and sends name and code to addEKey when all
	 * checks pass.
	 */
	class AddEKeyDialog extends DialogSupport {

		private View contentView;
		private EditTextSupport mName;
		private EditTextSupport mKeyCode;
		private EditTextSupport mKeyConfirmCode;

		public AddEKeyDialog(Context context) {
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			contentView = getLayoutInflater().inflate(
					R.layout.electrickey_add_layout, null);
			mName = (EditTextSupport) contentView
					.findViewById(R.id.ekey_add_name);

			mKeyCode = (EditTextSupport) contentView
					.findViewById(R.id.ekey_add_code);

			mKeyConfirmCode = (EditTextSupport) contentView
					.findViewById(R.id.ekey_add_confirm_code);

			mOkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String code = mKeyCode.getText().toString();
					String confirmCode = mKeyConfirmCode.getText().toString();
					// The two codes are compared before the field validators run, so a mismatch
					// toasts and stops there.
					if (!code.equals(confirmCode)) {
						UIHelper.ToastMessage(mContext, R.string.ekey_confirm_code_different);
						return;
					}
					// Validators run in order and stop at the first failure.
					if (mName.validate() && mKeyCode.validate()
							&& mKeyConfirmCode.validate()) {
						addEKey(mName.getText().toString(), mKeyCode.getText()
								.toString());
					}
				}
			});
			initView();
		}

		private void initView() {
			addLayoutContent(contentView);
			setTitleText(R.string.ekey_add_title);
			setDialogHeight(260);
		}
	}

	/**
	 * Adds a key with the given name and code to doorId; on success the key in the reply is parsed
	 * and added to keys.
	 */
	protected void addEKey(String name, String code) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					msg.what = EKEY_ADD_SUCCESS;
					// 在主线程加入列表并通知适配器
					final EKey added = EKey.jsonTransformBean(model.getSingleObject());
					// The add is posted before the handler message is sent, so the list change is
					// queued ahead of the EKEY_ADD_SUCCESS case.
					runOnUiThread(new Runnable() {
						public void run() {
							keys.add(added);
							mEKeyAdapter.notifyDataSetChanged();
						}
					});
				} else {
					msg.what = ERROR;
				}
				msg.obj = model.getMessage();
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;// 超时
				msg.sendToTarget();
			}

		};
		mLoading.show();
		// Arguments go in the order code, name, a false flag, doorId, which is not the order of
		// this method's own parameters.
		EkeyAction.addEkey(code, name, false, doorId, callback);
	}

	/**
	 * Dialog for renaming one key; it keeps the row position and key id and hands both to
	 * updateName.
	 */
	private class ModifyEKeyDialog extends DialogSupport {

		private View contentView;
		private EditTextSupport mName;
		private int position;
		private int id;

		public ModifyEKeyDialog(Context context, int position, int id) {
			super(context);
			// Replaces the activity's shared mLoading with a new LoadingDialog for the given
			// context, which updateName and later calls then show.
			mLoading = new LoadingDialog(context);
			this.position = position;
			this.id = id;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			contentView = getLayoutInflater().inflate(
					R.layout.common_modify_name_dialog, null);
			mName = (EditTextSupport) contentView
					.findViewById(R.id.common_modify_name);
			// The rules are given as strings to EditTextSupport and checked by validate on OK.
			mName.setValidateTypes(new String[] { "required", "notSpecChars",
					"length[3,16]" });
			addLayoutContent(contentView);
			setTitleText(R.string.ekey_update_name_title);
			setDialogHeight(150);

			mOkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog closes right after the request is sent, with no wait for the
					// reply; the result arrives as a toast through mHandler.
					if (mName.validate()) {
						updateName(position, id, mName.getText().toString());
						dismiss();
					}

				}
			});
		}

	}

}
