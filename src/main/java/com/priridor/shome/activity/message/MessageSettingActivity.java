/*
 * Shows the current home's message-type settings as a list of named checkboxes and saves each
 * toggle to the server. onCreate loads the settings through MessageAction.loadSettings. Its
 * callback parses the reply into MessageSetting objects and posts them to mHandler, which refills
 * the list the adapter holds. Ticking a box updates the item and calls MessageAction.setting, and
 * a refused change triggers a fresh load. userHomeId is read once in onCreate and shared by
 * loading and saving.
 */
package com.priridor.shome.activity.message;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.MessageAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.MessageSetting;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class MessageSettingActivity extends FrameTitleActivity {
	
	/**
	 * Codes for msg.what, which only need to differ from each other.
	 */
	private static final byte LOAD_SETTING_SUCCESS = 1;
	private static final byte LOAD_SETTING_ERROR = 2;
	private static final byte TIMEOUT = 3;
	
	private AppContext appContext;
	private LoadingDialog mLoading;
	private int userHomeId;
	
	private ListView rootView;
	private MessageSettingAdapter mMessageAdapter;
	/**
	 * The adapter keeps this same list object, so it must be refilled in place and never
	 * reassigned.
	 */
	private ArrayList<MessageSetting> datas;
	
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_SETTING_SUCCESS:
				MessageSettingActivity.this.mLoading.dismiss();
				// clear plus addAll keeps the list object the adapter reads; assigning a new list
				// here would leave the adapter showing stale rows.
				datas.clear();
				datas.addAll((ArrayList<MessageSetting>) msg.obj);
				MessageSettingActivity.this.mMessageAdapter.notifyDataSetChanged();
				break;
			case LOAD_SETTING_ERROR:
				MessageSettingActivity.this.mLoading.dismiss();
				String error = (String) msg.obj;
				UIHelper.ToastMessage(mContext, error);
				break;
			case TIMEOUT:
				MessageSettingActivity.this.mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		rootView = (ListView) mInflater.inflate(R.layout.message_setting, null);
		setMyContentView(rootView);
		userHomeId = appContext.getUserHome().getId();
		mLoading = new LoadingDialog(mContext);
		initView();
	}
	
	private void initView() {
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonVisable(View.GONE);
		titleView.setRightButtonSettingVisable(View.GONE);
		titleView.setTitleString(R.string.message_setting_title);
		titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initSettingData();
	}
	
	private void initSettingData() {
		datas = new ArrayList<MessageSetting>();
		mMessageAdapter = new MessageSettingAdapter(datas);
		rootView.setAdapter(mMessageAdapter);
		loadSettingData();
	}
	
	private void loadSettingData() {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			
			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if(model.isSuccess()) {
					msg.what = LOAD_SETTING_SUCCESS;
					// Only a successful reply replaces the list; on error the previous entries
					// stay shown. The handler refills datas from this new list on the main thread.
					ArrayList<MessageSetting> loaded = new ArrayList<MessageSetting>();
					// Each element of the reply's JSON array becomes one MessageSetting, in server
					// order.
					for(int i=0;i<model.getList().length();i++) {
						loaded.add(MessageSetting.jsonTransformBean(model.getList().getJSONObject(i)));
					}
					msg.obj = loaded;
				} else {
					msg.what = LOAD_SETTING_ERROR;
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
		mLoading.show();
		MessageAction.loadSettings(userHomeId, callback);
	}
	
	
	class MessageSettingAdapter extends BaseAdapter {
		
		private ArrayList<MessageSetting> datas;
		
		MessageSettingAdapter(ArrayList<MessageSetting> datas) {
			this.datas = datas;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public MessageSetting getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position serves as one.
			return position;
		}

		@Override
		public View getView(final int position,View convertView,ViewGroup parent) {
			MessageSettingItemView itemView;
			// The listener is attached once per inflated row; the holder kept in the view's tag
			// avoids repeated findViewById calls on recycled rows.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.message_setting_item, parent, false);
				itemView = new MessageSettingItemView();
				itemView.mName = (TextView) convertView.findViewById(R.id.message_setting_item_name);
				itemView.mEnabled = (CheckBox) convertView.findViewById(R.id.message_setting_item_enabled);
				itemView.mEnabled.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The row position is kept in the tag, since recycled views change position
						MessageSetting obj = getItem((Integer) v.getTag());
						// The item keeps the new state, so the row shows it again when it is rebound.
						obj.setEnabled(((CheckBox)v).isChecked());
						// The setting's id is sent as the type, and the checked state as 1
						// (ticked) or 0 (cleared).
						saveMessageSetting(userHomeId, obj.getId(), ((CheckBox)v).isChecked()?1:0);
					}
				});
				convertView.setTag(itemView);
			} else {
				itemView = (MessageSettingItemView) convertView.getTag();
			}
			itemView.mName.setText(getItem(position).getName());
			// setChecked does not fire the OnClickListener, so rebinding a row never sends a save.
			itemView.mEnabled.setChecked(getItem(position).isEnabled());
			// Refreshed on every bind so the listener, attached only once, reads the row's current
			// position.
			itemView.mEnabled.setTag(position);
			return convertView;
		}
		
		public void saveMessageSetting(int userHomeId,int type,int enabled) {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

				@Override
				public void onResult(final SimpleData model) throws Exception {
					// The reply is toasted on the UI thread whether it reports success or not; a
					// refusal reloads the list, so the rows show what the server kept.
					MessageSettingActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							UIHelper.ToastMessage(mContext, model.getMessage());
							if (!model.isSuccess()) loadSettingData();
						}
					});
				}

				// On timeout nothing is shown or reverted, so the checkbox keeps the state the
				// user chose.
				@Override
				public void readerOrWriterIdleHandler() throws Exception {
				}
			};
			MessageAction.setting(userHomeId, type, enabled, callback);
		}
		
		/**
		 * Holds a row's views between binds.
		 */
		class MessageSettingItemView {
			TextView mName;
			CheckBox mEnabled;
		}
	}
}
