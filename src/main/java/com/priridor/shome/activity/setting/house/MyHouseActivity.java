/*
 * Shows the account's homes in a two-group expandable list and lets the user add, edit or delete
 * them. Group 0 holds homes where the account is admin, and group 1 holds the rest. Loading and
 * deleting go through HomeAction with callbacks that only post Messages to mHandler. The handler
 * dismisses the loading dialog, updates the two shared lists in place and notifies the adapter.
 * The adapter holds the same list objects the activity fills, so the lists must be changed in
 * place rather than replaced. Adding or editing opens another screen under ADD_HOUSE_REQ_CODE, and
 * returning with that code reloads everything.
 */
package com.priridor.shome.activity.setting.house;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.HomeAction;
import com.priridor.shome.entity.AccountHomePermission;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;

import org.json.JSONArray;

@SuppressLint("HandlerLeak")
public class MyHouseActivity extends FrameTitleActivity implements OnClickListener{
	
	/**
	 * Intent extra keys put when a group 0 row is clicked, carrying the home's id, name and
	 * address to BindHouseActivity.
	 */
	public final static String HOME_ID_KEY = "homeId";
	public final static String HOME_NAME_KEY = "homeName";
	public final static String HOME_ADDRESS_KEY = "homeAddress";
	
	/**
	 * Message.what codes handled by mHandler; each case dismisses the loading dialog, and each
	 * shown callback path posts exactly one of them.
	 */
	private static final byte LOAD_HOME_DATA_SUCCESS = 0x01;
	private static final byte DELETE_HOME_SUCCESS = 0x02;
	private static final byte ERROR = 0x76;
	private static final byte TIMEOUT = 0x77;
	
	/**
	 * Request code shared by adding a house and editing one; onActivityResult reloads the whole
	 * list for it.
	 */
	private static final int ADD_HOUSE_REQ_CODE = 88;
	
	private View rootView;
	private ExpandableListView mHouseExpListView;
	private HouseManageAdapter mHouseAdapter;
	private ArrayList<AccountHomePermission> myHomes;
	private ArrayList<AccountHomePermission> otherHomes;
	private LoadingDialog mLoading;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// rootView is kept in a field so initView can look up the list inside it.
		rootView = mInflater.inflate(R.layout.system_setting_house_manage, null);
		setMyContentView(rootView); 
		// Created before initView because initData starts loading, which shows this dialog at
		// once.
		mLoading = new LoadingDialog(mContext);
		initView();
		
	}
	
	public void initView () {
		
		titleView.setRightButtonVisable(View.GONE);
		titleView.setRightButtonSettingVisable(View.GONE);
		titleView.setLeftButtonString(R.string.back);
		titleView.setTitleVisable(View.VISIBLE);
		titleView.setTitleString(R.string.house_manage_title);
		
		titleView.setLeftButtonOnClickListener(this);
		
		mHouseExpListView = (ExpandableListView) rootView.findViewById(R.id.system_setting_house_manage_explistview);
		
		initData();
		
	}
	
	private void initData() {
		
		myHomes = new ArrayList<AccountHomePermission>();
		otherHomes = new ArrayList<AccountHomePermission>();
		// The adapter keeps references to these two list objects, so later clear, add and remove
		// calls on them are what it displays.
		mHouseAdapter = new HouseManageAdapter(myHomes, otherHomes);
		mHouseExpListView.setAdapter(mHouseAdapter);
		loadAccountHomeData();
		
	}
	
	/**
	 * Shows the loading dialog and requests every home with its permission; the result arrives
	 * only through the callback, which hands it to mHandler.
	 */
	private void loadAccountHomeData () {
		
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				// The homes are read into a new list, and the shared lists are refilled from it
				// only when the message is handled, right before the adapter is told of the
				// change. On failure the lists keep their previous contents.
				if(model.isSuccess()) {
					
					ArrayList<AccountHomePermission> loaded = new ArrayList<AccountHomePermission>();
					JSONArray list = model.getList();
					for (int i = 0; i < list.length(); i++) {
						loaded.add(AccountHomePermission.jsonTransformBean(list.getJSONObject(i)));
					}
					
					msg.what = LOAD_HOME_DATA_SUCCESS;
					msg.obj = loaded;
					msg.sendToTarget();
					
				} else {
					msg.what = ERROR;
					msg.obj = model.getMessage();
					msg.sendToTarget();
				}
			}

			// Called when the socket reader or writer goes idle; it is reported as TIMEOUT so the
			// handler hides the dialog and shows the time-out text.
			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
			
		};
		
		mLoading.show();
		HomeAction.findPermissionWithAllHomes(callback);
		
	}
	
	/**
	 * position is the row index inside the home's group and accHome is the home at that row; the
	 * server delete is sent with the home id alone.
	 */
	private void deleteWithHome (final int position, final AccountHomePermission accHome) {
		
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if(model.isSuccess()) {
					// The position is an index within the group chosen by isAdmin, so it must come
					// from the same group that accHome was taken from. The handler removes it.
					msg.arg1 = position;
					msg.arg2 = accHome.isAdmin() ? 0 : 1;
					msg.what = DELETE_HOME_SUCCESS;
				} else msg.what = ERROR;
				// On both outcomes the server message becomes the toast text; on success the
				// handler shows it after removing the row.
				msg.obj = model.getMessage();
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
		HomeAction.delete(accHome.getHomeId(), callback);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any return under this code reloads, whatever the result code, so a cancelled add or edit
		// also refreshes the list.
		if(requestCode == ADD_HOUSE_REQ_CODE) {
			loadAccountHomeData();
		}
		
	}
	
	/**
	 * Created with the default constructor, so it is bound to the looper of the thread building
	 * the activity; all list and view changes happen in handleMessage.
	 */
	private final Handler mHandler = new Handler () {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case LOAD_HOME_DATA_SUCCESS:
					mLoading.dismiss();
					myHomes.clear();
					otherHomes.clear();
					// Homes are split by isAdmin; for example, a result of [A admin, B not admin,
					// C admin] gives myHomes [A, C] and otherHomes [B].
					for (AccountHomePermission accHome : (ArrayList<AccountHomePermission>) msg.obj) {
						if(accHome.isAdmin()) myHomes.add(accHome);
						else otherHomes.add(accHome);
					}
					// Both groups are expanded on every load so the rows are visible without the
					// user opening the headers.
					mHouseExpListView.expandGroup(0);
					mHouseExpListView.expandGroup(1);
					mHouseAdapter.notifyDataSetChanged();
					break;
				case DELETE_HOME_SUCCESS:
					mLoading.dismiss();
					// arg2 of 0 selects group 0, the admin homes; arg1 is removed by index with
					// remove(int), which shifts later rows in that group up by one.
					if(msg.arg2 == 0) myHomes.remove(msg.arg1);
					else otherHomes.remove(msg.arg1);
					mHouseExpListView.expandGroup(0);
					mHouseExpListView.expandGroup(1);
					mHouseAdapter.notifyDataSetChanged();
					UIHelper.ToastMessage(mContext, (String) msg.obj);
					break;
				case ERROR:
					mLoading.dismiss();
					String error = (String) msg.obj;
					UIHelper.ToastMessage(mContext, error);
					break;
				case TIMEOUT:
					mLoading.dismiss();
					UIHelper.ToastMessage(mContext, R.string.loading_time_out);
					break;
			}
		}
		
	};
	
	/**
	 * Adapter over the two shared lists: group 0 shows admin homes under a header with an add
	 * button, and group 1 shows the other homes; each child row has a delete button.
	 */
	class HouseManageAdapter extends  BaseExpandableListAdapter {
		
		class HouseGroupView
		{
			TextView mName;
			ImageButton mAdd;
		}
		
		class HouseItemView 
		{
			TextView mName;
			Button mDelete;
		}
		
		private ArrayList<AccountHomePermission> myHomeData;
		private ArrayList<AccountHomePermission> otherHomeData;
	    private int mGroupLayout = R.layout.house_manage_list_group;
	    private int mChildLayout = R.layout.house_manage_list_item;
		
	    HouseManageAdapter(ArrayList<AccountHomePermission> myHomes, ArrayList<AccountHomePermission> otherHomes)
	    {
	    	myHomeData = myHomes;
	    	otherHomeData = otherHomes;
	    }
	    
		@Override
		public int getGroupCount() {
			// There are always two groups, even when one list is empty; an empty group shows only
			// its header.
			return 2;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Any group position other than 0 maps to otherHomeData, and the same rule is used in
			// getGroup and getChild.
			return groupPosition == 0 ? myHomeData.size() : otherHomeData.size();
		}

		@Override
		public String getGroup(int groupPosition) {
			return groupPosition == 0 ? getString(R.string.house_manage_my) : getString(R.string.house_manage_other);
		}

		@Override
		public AccountHomePermission getChild(int groupPosition, int childPosition) {
			return groupPosition == 0 ? myHomeData.get(childPosition) : otherHomeData.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions and hasStableIds returns false, so the list does not track
			// rows by identity across data changes.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			HouseGroupView itemView;
			if(convertView == null) { 
				convertView = mInflater.inflate(this.mGroupLayout, parent, false);
				itemView = new HouseGroupView();
				itemView.mName = (TextView)convertView.findViewById(R.id.house_manage_category);
				itemView.mAdd = (ImageButton) convertView.findViewById(R.id.house_manage_category_add);
				convertView.setTag(itemView);
			} else {
				itemView = (HouseGroupView) convertView.getTag();
			}
			// The add button is bound or hidden on every bind, so a recycled header shows it only
			// for group 0, the only group that offers adding a house.
			if(groupPosition == 0) {
				itemView.mAdd.setVisibility(View.VISIBLE);
				itemView.mAdd.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(mContext, AddHouseActivity.class), ADD_HOUSE_REQ_CODE);
					}
				});
			} else {
				itemView.mAdd.setVisibility(View.GONE);
			}
			itemView.mName.setText(this.getGroup(groupPosition));
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			HouseItemView itemView;
			if(convertView == null) { 
				convertView = mInflater.inflate(this.mChildLayout, parent, false);
				itemView = new HouseItemView();
				itemView.mName = (TextView)convertView.findViewById(R.id.house_manage_item_name);
				itemView.mDelete = (Button) convertView.findViewById(R.id.house_manage_item_remove);
				convertView.setTag(itemView);
			} else {
				itemView = (HouseItemView) convertView.getTag();
			}
			// Listeners are bound on every call so recycled views act on their current position
			itemView.mDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeItem(groupPosition, childPosition);
				}
			});
			// Only admin homes open the edit screen; for group 1 the row's click listener is set
			// to null so a recycled row from group 0 loses it.
			convertView.setOnClickListener(groupPosition == 0 ? new OnClickListener() {
				@Override
				public void onClick(View v) {
					AccountHomePermission home = getChild(groupPosition, childPosition);
					Intent intent = new Intent(mContext, BindHouseActivity.class);
					intent.putExtra(HOME_ID_KEY, home.getHomeId());
					intent.putExtra(HOME_NAME_KEY, home.getHomeName());
					intent.putExtra(HOME_ADDRESS_KEY, home.getHomeAddress());
					intent.putExtra("isUpdate", true);
					// Editing uses the same request code as adding, so returning from the edit
					// screen also reloads the list.
					startActivityForResult(intent, ADD_HOUSE_REQ_CODE);
				}
			} : null);
			itemView.mName.setText(this.getChild(groupPosition, childPosition).getHomeName());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Shows a confirmation dialog built by UIHelper; its listener looks up the home at the
		 * same group and row and hands the row index and home to deleteWithHome.
		 */
		private void removeItem (int groupPosition, final int childPosition) {
			String message = getString(R.string.house_item_delete);
			final int parentPosition = groupPosition;
			AlertDialog.Builder builder = UIHelper.buildSimpleAlertDialog(mContext, message, 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteWithHome(childPosition, getChild(parentPosition, childPosition));
				}
			});
			builder.show();
		}
	}
	
}
