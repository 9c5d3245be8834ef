/*
 * Lets a user's permissions for one home be viewed and changed in an expandable list, with one
 * group row per permission code and the doors as child rows under the code 0 group. onCreate reads
 * the userHomeId extra and, unless it is judged empty, builds the title bar and list and starts
 * the load. The request callbacks turn each outcome into a Message for mHandler, which dismisses
 * the loading dialog and then refills the lists or shows a toast. Two sets of chosen codes and
 * door ids are shared by the load, the checkbox listeners and save, which sends them comma-joined
 * and closes the screen on success.
 */
package com.priridor.shome.activity.permission;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.AuthorityAction;
import com.priridor.shome.entity.Authority;
import com.priridor.shome.entity.Door;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler is an anonymous inner class, so it holds a reference to the activity while its
 * messages wait in the queue.
 */
@SuppressLint("HandlerLeak")
public class AuthorityUserActivity extends FrameTitleActivity implements
		View.OnClickListener {
	private View rootView;
	private ExpandableListView mAuthorityExpListView;
	private ArrayList<Authority> authoritys;
	private ArrayList<Door> doors;
	private LoadingDialog mLoading;
	private int userHomeId;
	private AuthorityAdapter mAuthorityAdapter;
	/**
	 * The permission codes chosen now: filled from the load's "auth" string, changed by the group
	 * checkboxes and read by save. As a set, it holds each code once however often it is added.
	 */
	private HashSet<Integer> selectedAuthority = new HashSet<Integer>();
	/**
	 * The door ids chosen now, kept the same way from "doorAuth" and the child checkboxes.
	 */
	private HashSet<Integer> selectedDoorAuthority = new HashSet<Integer>();
	private static final byte LOAD_LISTVIEW_SUCCESS = 1;
	private static final byte LOAD_LISTVIEW_ERROR = 2;
	private static final byte MESSAGE_TIMEOUT = 3;
	private static final byte SAVE_SUCCESS = 4;
	private static final byte SAVE_ERROR = 5;
	/**
	 * Created as the activity is built, the handler runs handleMessage on that thread's Looper, so
	 * the request callbacks reach the views only through messages posted here. Every case
	 * dismisses the loading dialog first.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_LISTVIEW_SUCCESS:
				mLoading.dismiss();
				// obj holds the two lists built in the load callback: authorities at index 0 and
				// doors at index 1.
				Object[] loaded = (Object[]) msg.obj;
				authoritys.clear();
				authoritys.addAll((ArrayList<Authority>) loaded[0]);
				doors.clear();
				doors.addAll((ArrayList<Door>) loaded[1]);
				// Every group is expanded so the door rows under the code 0 group show without a
				// tap.
				for (int i = 0; i < authoritys.size(); i++) {
					mAuthorityExpListView.expandGroup(i);
				}
				mAuthorityAdapter.notifyDataSetChanged();
				break;
			case LOAD_LISTVIEW_ERROR:
				mLoading.dismiss();
				String content = (String) msg.obj;
				UIHelper.ToastMessage(mContext, content);
				break;
			case MESSAGE_TIMEOUT:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			case SAVE_ERROR:
				mLoading.dismiss();
				String error = (String) msg.obj;
				UIHelper.ToastMessage(mContext, error);
				break;
			case SAVE_SUCCESS:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.authority_success);
				// RESULT_OK tells the starting activity that the change was saved, just before
				// this screen closes.
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.permission_setting, null);
		setMyContentView(rootView);
		// Defaults to 0 when the extra is missing.
		userHomeId = getIntent().getIntExtra("userHomeId", 0);
		// When the check holds, onCreate returns before mLoading, the list and the title button
		// listeners are set up, so no load starts.
		if (ValidatorUtils.isEmpty(userHomeId)) {
			return;
		}
		mLoading = new LoadingDialog(mContext);
		initView();
	}

	private void initView() {
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.finish);
		titleView.setTitleString(R.string.permission_setting_title);
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);
		mAuthorityExpListView = (ExpandableListView) rootView
				.findViewById(R.id.permission_items_explistview);
		initData();
	}

	private void initData() {
		authoritys = new ArrayList<Authority>();
		doors = new ArrayList<Door>();
		// The adapter keeps these same list objects, so the load's handler case clears and refills
		// them in place and only needs notifyDataSetChanged.
		mAuthorityAdapter = new AuthorityAdapter(authoritys,doors);
		mAuthorityExpListView.setAdapter(mAuthorityAdapter);
		loadPermissionList();
	}

	/**
	 * 获取所有权限列表
	 */
	private void loadPermissionList() {
		final AcceptorCallback<SimpleData> loadPermissionCallback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					try {
						// Read into new lists, which the handler copies into the adapter's lists on
						// the main thread.
						ArrayList<Authority> loadedAuths = new ArrayList<Authority>();
						ArrayList<Door> loadedDoors = new ArrayList<Door>();
						JSONObject jsonObj = new JSONObject(model.getJSON());
						JSONArray authorityList = model.getList();
						// getJSONArray throws JSONException when "doors" is missing, so the server
						// error text is shown instead of a partial list.
						JSONArray doorList = jsonObj.getJSONArray("doors");
						for(int i = 0; i < authorityList.length(); i++){
							String name = authorityList.getJSONObject(i).getString("name");
							int authority = authorityList.getJSONObject(i).getInt("authority");
							String description = authorityList.getJSONObject(i).getString("description");
							// A row starts enabled when its code is one of the comma-separated
							// codes of the "auth" string of the response.
							boolean enabled = ("," + jsonObj.optString("auth") + ",").contains("," + authority + ",");
							// For example, with auth "1,12" the text ",1,12," holds ",12," but not
							// ",2,", so code 12 starts enabled and code 2 does not. The added
							// commas stop 2 from matching inside 12.
							loadedAuths.add(new Authority(name, authority, description, enabled));
							if (enabled) selectedAuthority.add(authority);
						}
						for(int i = 0; i < doorList.length(); i++){
							// optInt and optString give 0 and "" when a door lacks the key, unlike
							// the getters used for the authority rows, which throw.
							int id = doorList.getJSONObject(i).optInt("id");
							String doorName = doorList.getJSONObject(i).optString("doorName");
							// A door starts enabled when its id is one of the "doorAuth" ids.
							boolean enabled = ("," + jsonObj.optString("doorAuth") + ",").contains("," + id + ",");
							Door door = new Door(id, doorName, enabled, "");
							loadedDoors.add(door);
							if (enabled) selectedDoorAuthority.add(id);
						}
						msg.what = LOAD_LISTVIEW_SUCCESS;
						msg.obj = new Object[] { loadedAuths, loadedDoors };
					} catch (JSONException e) {
						msg.what = LOAD_LISTVIEW_ERROR;
						msg.obj = getString(R.string.server_expcetion_error);
					}
				} else {
					msg.what = LOAD_LISTVIEW_ERROR;
					msg.obj = model.getMessage();
				}
				// Each branch sets what and obj before the message is sent, so the handler can
				// dismiss the dialog and report the outcome.
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				// The idle callback ends the wait with the timeout toast and leaves the list as it
				// was.
				Message msg = mHandler.obtainMessage();
				msg.what = MESSAGE_TIMEOUT;
				msg.sendToTarget();
			}
		};
		// The dialog is shown before the request goes out, so the dismiss in the handler follows
		// it.
		mLoading.show();
		AuthorityAction
				.findAuthoritysWithUser(userHomeId, loadPermissionCallback);
	}

	/**
	 * 提交权限设置变化
	 */
	private void save() {
		final AcceptorCallback<SimpleData> saveCallback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					msg.what = SAVE_SUCCESS;
					// The server message travels with the success message, but the handler shows a
					// fixed string instead.
					msg.obj = model.getMessage();
				} else {
					msg.what = SAVE_ERROR;
					msg.obj = model.getMessage();
				}
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = MESSAGE_TIMEOUT;
				msg.sendToTarget();
			}
		};
		mLoading.show();
		
		// The codes enabled at load, changed by the checkbox listeners, are sent; a row that is
		// never bound keeps its loaded state.
		StringBuilder authValue = new StringBuilder();
		StringBuilder doorAuthValue = new StringBuilder();
		// The comma goes after every code but the last. For example, {3, 7} gives "3,7" or "7,3",
		// as HashSet order is not fixed, and an empty set gives "".
		for (Iterator<Integer>iterator = selectedAuthority.iterator(); 
				iterator.hasNext();)   
		{   
		    int auth = iterator.next(); 
		    authValue.append(iterator.hasNext() ? auth + "," : auth);
		}
		for (Iterator<Integer>iterator = selectedDoorAuthority.iterator(); 
				iterator.hasNext();)   
		{   
		    int auth = iterator.next(); 
		    doorAuthValue.append(iterator.hasNext() ? auth + "," : auth);
		}
		// Sends both strings and the same userHomeId that the load used.
		AuthorityAction.updateAuthority(userHomeId, authValue.toString(),doorAuthValue.toString(), saveCallback);
	}

	@Override
	public void onClick(View v) {
		// The left button closes without saving; only the right button sends the selection.
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			save();
			break;
		}

	}

	/**
	 * 权限配置列表适配器
	 * 
	 */
	class AuthorityAdapter extends BaseExpandableListAdapter {
		/**
		 * These are the activity's own list objects, so a refill there shows after
		 * notifyDataSetChanged.
		 */
		private ArrayList<Authority> authData;
		private ArrayList<Door> doorData;

		AuthorityAdapter(ArrayList<Authority> authData, ArrayList<Door> doorData) {
			this.authData = authData;
			this.doorData = doorData;
		}

		// 权限列表布局文件
		private int mGroupLayout = R.layout.permission_setting_list_item;
		// 可见门禁列表布局文件
		private int mChildLayout = R.layout.permission_setting_list_item_door;

		@Override
		public int getGroupCount() {
			return authData.size();
		}

		/**
		 * Only the group whose code is 0 has children, one per door. With codes [0, 5] and 3
		 * doors, group 0 has 3 children and group 1 has none.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return authData.get(groupPosition).getAuthority() == 0 ? doorData.size() : 0;
		}

		@Override
		public Authority getGroup(int groupPosition) {
			return authData.get(groupPosition);
		}

		/**
		 * Other groups give null, but the list never asks them for children, since
		 * getChildrenCount gives them 0.
		 */
		@Override
		public Door getChild(int groupPosition, int childPosition) {
			return authData.get(groupPosition).getAuthority() == 0 ? doorData.get(childPosition) : null;
		}

		/**
		 * Ids are plain positions, which is why hasStableIds reports false.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// 获取item视图
			final AuthGroupView itemView;
			// A new row gets its view holder and its one checkbox listener here. A reused row
			// keeps both, and the holder is found again through the view's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(mGroupLayout, parent, false);
				itemView = new AuthGroupView();
				itemView.mName = (TextView) convertView
						.findViewById(R.id.permission_setting_item_name);
				itemView.mDescription = (TextView) convertView
						.findViewById(R.id.permission_setting_item_desc);
				itemView.mEnabled = (CheckBox) convertView
						.findViewById(R.id.permission_setting_item_enabled);
				itemView.mEnabled
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// The listener reads the group from the box's tag rather than
								// capturing groupPosition, because the row and its listener may be
								// reused for another group.
								int auth = ((Authority) buttonView.getTag()).getAuthority();
								if(isChecked){
									selectedAuthority.add(auth);
								}else{
									selectedAuthority.remove(auth);
								}
							}
						});
				convertView.setTag(itemView);
			} else {
				itemView = (AuthGroupView) convertView.getTag();
			}
			itemView.mName.setText(getGroup(groupPosition).getName());
			itemView.mDescription.setText(getGroup(groupPosition).getDescription());
			// A reused row may have shown another group: the box is tagged with this row's group,
			// which its listener reads. The authority 0 group carries no checkbox of its own; its
			// doors are chosen one by one in the child rows.
			itemView.mEnabled.setVisibility(getGroup(groupPosition).getAuthority() == 0 ? View.GONE : View.VISIBLE);
			itemView.mEnabled.setTag(getGroup(groupPosition));
			// The box shows whether the code is selected now, so the listener this fires leaves
			// the selection as the user made it.
			itemView.mEnabled.setChecked(selectedAuthority.contains(getGroup(groupPosition).getAuthority()));
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// 获取item视图
			final DoorAuthItemView itemView;
			// Child rows are built and reused the same way as group rows, with one listener per
			// inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(mChildLayout, parent, false);
				itemView = new DoorAuthItemView();
				itemView.mName = (TextView) convertView
						.findViewById(R.id.permission_setting_door_name);
				itemView.mEnabled = (CheckBox) convertView
						.findViewById(R.id.permission_setting_door_enabled);
				itemView.mEnabled
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// The door comes from the box's tag, which getChildView sets on
								// each bind, so a reused row updates the door it now shows.
								int id = ((Door) buttonView.getTag()).getId();
								if(isChecked){
									selectedDoorAuthority.add(id);
								}else{
									selectedDoorAuthority.remove(id);
								}
							}
						});
				convertView.setTag(itemView);
			} else {
				itemView = (DoorAuthItemView) convertView.getTag();
			}
			itemView.mName.setText(getChild(groupPosition, childPosition).getDoorName());
			// The box is tagged with this row's door, which its listener reads, and shows whether
			// the door is selected now.
			itemView.mEnabled.setTag(getChild(groupPosition, childPosition));
			itemView.mEnabled.setChecked(selectedDoorAuthority.contains(getChild(groupPosition, childPosition).getId()));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * View holders are kept in the row's tag so that findViewById runs only when a row is
		 * inflated.
		 */
		class AuthGroupView {
			TextView mName;
			TextView mDescription;
			CheckBox mEnabled;
		}
		
		class DoorAuthItemView{
			TextView mName;
			CheckBox mEnabled;
		}
	}

}
