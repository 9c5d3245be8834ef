/*
 * The home screen: a Gallery lists the account's homes and a GridView shows feature tiles for the
 * selected home. Start-up seeds the gallery with one placeholder home, then asks HomeAction for
 * every home with its permissions; the callback builds a list and posts it to mHandler, which
 * refills the gallery's list in place. Selecting a home stores it in AppContext and rebuilds the
 * tile list from its comma-separated authority codes, and tapping a tile dispatches on the tile
 * id. Screens started with request code 1 trigger a reload on return, as does the static
 * refresheData flag in onResume.
 */
package com.priridor.shome.activity.index;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.activity.access.RoomAccessActivity;
import com.priridor.shome.activity.env.EnvMonitorActivity;
import com.priridor.shome.activity.history.HistoryActivity;
import com.priridor.shome.activity.message.MessageActivity;
import com.priridor.shome.activity.message.MessageSettingActivity;
import com.priridor.shome.activity.monitor.VideoMonitorActivity;
import com.priridor.shome.activity.permission.PermissionActivity;
import com.priridor.shome.activity.securityalarm.SecurityAlarmActivity;
import com.priridor.shome.activity.setting.SystemSettingActivity;
import com.priridor.shome.activity.setting.house.BindHouseAndProduceActivity;
import com.priridor.shome.activity.smarthome.SmartHomeActivity;
import com.priridor.shome.api.modules.HomeAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.db.jpush.JPushMessageDao;
import com.priridor.shome.entity.AccountHomePermission;
import com.priridor.shome.entity.HomeAuthorityVo;
import com.priridor.shome.service.AppStatusService;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.BitmapUtils;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * 首页
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends FrameTitleActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Message codes sent from the load callback to mHandler. The two success codes differ only in
	 * that the reload path re-applies the gallery's current selection so the tiles are rebuilt.
	 */
	private static final byte LOAD_HOMES_AND_PERMISSION_SUCCESS = 1;
	private static final byte RELOAD_HOMES_AND_PERMISSION_SUCCESS = 2;
	/**
	 * ERROR carries the server's message string in obj; TIMEOUT carries no payload.
	 */
	private static final byte ERROR = 118;
	private static final byte TIMEOUT = 119;
	
	/**
	 * Id of the message tile, set in selectedViewAuthEnabled and dispatched on in onItemClick.
	 */
	private static final int MESSAGE_ID = 168;
	
	/**
	 * Intent extra key under which the selected home's id is passed to VideoMonitorActivity.
	 */
	public static final String EXTRA_HOME_ID = "homeId";
	
	private ImageView mHomeLeftScroller,mHomeRightScroller;
	private Gallery mHomeNameGallery;
	
	private LoadingDialog mLoading;
	
	/**
	 * The same list object that HomeAdapter holds, so it is only ever cleared and refilled, never
	 * reassigned after initDatas.
	 */
	private ArrayList<AccountHomePermission> accHomes;
	/**
	 * Tiles for the selected home; PermissionListAdapter reads this list directly, so every change
	 * to it is followed by notifyDataSetChanged.
	 */
	private List<HomeAuthorityVo> datas;
	
	private HomeAdapter mHomeAdapter;
	private PermissionListAdapter adapter;
	
	private View rootView;
	private AppContext appContext;
	/**
	 * True only when the selected home's authority contains code 1; reset on each selection and
	 * handed to HistoryActivity.
	 */
	private boolean isDoorAuth = false;
	
	/**
	 * Set by the load callback: false when the server returned no homes, which makes
	 * whetherBindHouse show the bind prompt.
	 */
	private boolean isBindHouse = false;
	
	/**
	 * When true, the next onResume reloads homes and permissions; loadPermissionData clears it
	 * before sending the request.
	 */
	public static boolean refresheData = false;
	
	private GridView mainMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		rootView = mInflater.inflate(R.layout.main, null);
		setMyContentView(rootView);
		
		mLoading = new LoadingDialog(mContext);
		datas = new ArrayList<HomeAuthorityVo>();
		// initView ends by starting the first load, so mLoading and datas have to exist before
		// this call.
		initView();
		// 登录后启动App状态服务: 程序不在前台时显示后台运行的通知
		startService(new Intent(this, AppStatusService.class));
	}

	private void initView() {
		titleView.leftButton.setBackgroundResource(R.drawable.refresh_selector);
		titleView.setLeftButtonOnClickListener(this);
		
		titleView.setTitleString(R.string.smarthome);
		titleView.setRightButtonVisable(View.GONE);
		titleView.setRightButtonSettingVisable(View.VISIBLE);
		titleView.setRightButtonSettingOnClickListener(this);
		
		mHomeLeftScroller = (ImageView)rootView.findViewById(R.id.main_homenames_arrow_left);
		mHomeRightScroller = (ImageView)rootView.findViewById(R.id.main_homenames_arrow_right);
		// The right arrow has no image of its own; it is the left arrow bitmap rotated 180
		// degrees.
		Bitmap rightScroll = BitmapFactory.decodeResource(this.getResources(), R.drawable.index_arrow_left);
		BitmapDrawable rightDraw = new BitmapDrawable(getResources(), BitmapUtils.rotate(rightScroll, 180));
		mHomeRightScroller.setBackgroundDrawable(rightDraw);
		mHomeNameGallery = (Gallery)rootView.findViewById(R.id.main_homenames_name);
		
		mainMenu = (GridView) rootView.findViewById(R.id.main_menu);
		mainMenu.setOnItemClickListener(this);
		
		 //当Gallery控件选择中项发生变化时调用的选择监听器
		mHomeNameGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The count check comes first so a single home hides both arrows even at
					// position 0. With three homes, position 2 shows only the left arrow, position
					// 0 only the right, and position 1 both.
					if (parent.getCount() == 1) {
						mHomeLeftScroller.setVisibility(View.GONE);
						mHomeRightScroller.setVisibility(View.GONE);
					}else if (parent.getCount() - 1 == position) {
						mHomeLeftScroller.setVisibility(View.VISIBLE);
						mHomeRightScroller.setVisibility(View.GONE);
					}else if (position == 0) {
						mHomeLeftScroller.setVisibility(View.GONE);
						mHomeRightScroller.setVisibility(View.VISIBLE);
					}else {
						mHomeLeftScroller.setVisibility(View.VISIBLE);
						mHomeRightScroller.setVisibility(View.VISIBLE);
					}
					
					// Every selection change rebuilds the tile grid for the newly selected home.
					updateCurrentPage(parent, position);
			 }
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		initDatas();
	}
	
	private void updateCurrentPage(final AdapterView<?> parent, final int position) {
		// Cleared before the rebuild so a door permission from the previously selected home does
		// not carry over.
		isDoorAuth = false;
		 AccountHomePermission accHome = (AccountHomePermission) parent.getItemAtPosition(position);
		 selectedViewAuthEnabled(accHome);
	}

	private void initDatas() {
		accHomes = new ArrayList<AccountHomePermission>();
		// The placeholder is copied in with addAll, so clearing accHomes later leaves the static
		// list intact.
		accHomes.addAll(defualtAccoutHomes);
		mHomeAdapter = new HomeAdapter(accHomes);
		mHomeNameGallery.setAdapter(mHomeAdapter);
		
		adapter = new PermissionListAdapter();
		mainMenu.setAdapter(adapter);
		// Passes false so the handler takes the first-load path, which does not re-apply the
		// gallery selection itself.
		loadPermissionData(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the unread badge is refreshed when returning from other screens.
		long msgTotalcount = JPushMessageDao.getTotalCount(mContext, appContext.getLoginUser().getAlias());
		if (msgTotalcount > 0) {
			titleView.mMessage.setText(String.valueOf(msgTotalcount));
			titleView.mMessage.setVisibility(View.VISIBLE);
			// The title opens the message list only while there are messages; otherwise its
			// listener is removed.
			titleView.title.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(mContext, MessageActivity.class));
						}
					}
			);
		}else {
			titleView.mMessage.setVisibility(View.GONE);
			titleView.title.setOnClickListener(null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate; by then the first load has already cleared the flag, so
		// no second request is sent.
		if (refresheData) {
			loadPermissionData(true);
		}
	}
	
	/**
	 * isReload only selects which success code the handler receives. The loading dialog is shown
	 * here and dismissed by every handler branch.
	 */
	public void loadPermissionData(final boolean isReload) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					JSONArray list = model.getList();
					// accHomes is the same list object the HomeAdapter holds, so the handler clears
					// and refills it in place from this new list on the main thread, right before it
					// calls notifyDataSetChanged.
					ArrayList<AccountHomePermission> loaded = new ArrayList<AccountHomePermission>();
					for (int index = 0; index < list.length(); index++) {
						loaded.add(AccountHomePermission.jsonTransformBean(list.getJSONObject(index)));
					}
					// An empty result is replaced by the placeholder home, so on success the
					// gallery always has at least one entry.
					if (ValidatorUtils.isEmpty(loaded)) {
						isBindHouse = false;
						loaded.addAll(defualtAccoutHomes);
					}else {
						isBindHouse = true;
					}
					msg.what = isReload ? RELOAD_HOMES_AND_PERMISSION_SUCCESS : LOAD_HOMES_AND_PERMISSION_SUCCESS;
					msg.obj = loaded;
					msg.sendToTarget();
				}else {
					msg.what = ERROR;
					msg.obj = model.getMessage();
					msg.sendToTarget();
				}
			}
			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
		};
		mLoading.show();
		// Cleared before the request is sent, so a resume while the request is still pending does
		// not start another one.
		MainActivity.refresheData = false;
		HomeAction.findPermissionWithAllHomes(callback);
	}
	
	/**
	 * 根据权限判断该显示那些界面
	 */
	private void selectedViewAuthEnabled(final AccountHomePermission accHome) {
		appContext.setUserHome(accHome);
		// A home with no authority string skips the rebuild and ends with an empty grid.
		if (!ValidatorUtils.isEmpty(accHome.getAuthority())) {
			// For "0,1,9" this yields the home, house and history tiles plus the message tile.
			// Codes without a case, such as 2, 6 or 7, leave authority null and are skipped. A
			// non-numeric entry other than "null" makes Integer.valueOf throw
			// NumberFormatException.
			String[] auths = accHome.getAuthority().split(",");
			datas.clear();
			for (String auth : auths) {
				HomeAuthorityVo authority = null;
				// Empty entries, as from "0,,1", and literal "null" entries are skipped before
				// parsing.
				if (auth.equals("") || auth.equalsIgnoreCase("null")) {
					continue;
				}
				switch (Integer.valueOf(auth)) {
					case 0:		//我的家园
						authority = new HomeAuthorityVo();
						authority.setId(0);
						authority.setTitle(getString(R.string.home));
						authority.setImageId(R.drawable.main_shome_btn);
						break;
					case 1:		//智能门禁
						isDoorAuth = true;
						authority = new HomeAuthorityVo();
						authority.setId(1);
						authority.setTitle(getString(R.string.house));
						authority.setImageId(R.drawable.main_door_btn);
						break;
					case 3:		//智能布防
						authority = new HomeAuthorityVo();
						authority.setId(3);
						authority.setTitle(getString(R.string.alert));
						authority.setImageId(R.drawable.main_fortify_btn);
						break;
					case 4:		//远程监控
						authority = new HomeAuthorityVo();
						authority.setId(4);
						authority.setTitle(getString(R.string.monitoring));
						authority.setImageId(R.drawable.main_monitor_btn);
						break;
					case 5:		//环境监测
						authority = new HomeAuthorityVo();
						authority.setId(5);
						authority.setTitle(getString(R.string.environment));
						authority.setImageId(R.drawable.main_env_btn);
						break;
					case 8:		//用户权限
						authority = new HomeAuthorityVo();
						authority.setId(8);
						authority.setTitle(getString(R.string.permission));
						authority.setImageId(R.drawable.main_permission_btn);
						break;
					case 9:		//用户记录
						authority = new HomeAuthorityVo();
						authority.setId(9);
						authority.setTitle(getString(R.string.history));
						authority.setImageId(R.drawable.main_history_btn);
						break;
				}
				if (authority != null) {
					datas.add(authority);
				}
			}
			// The message tile is always added when the home has any authority string. Its id is
			// MESSAGE_ID, the id onItemClick opens the message settings for.
			HomeAuthorityVo authority = new HomeAuthorityVo();
			authority.setId(MESSAGE_ID);
			authority.setTitle(getString(R.string.information));
			authority.setImageId(R.drawable.main_msg_btn);
			datas.add(authority);
			// Tile order comes from HomeAuthorityVo's natural ordering, not from the order of the
			// authority codes.
			Collections.sort(datas);
			adapter.notifyDataSetChanged();
			return;
		}
		datas.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// 刷新
		case R.id.left_button:
			loadPermissionData(true);
			break;
		case R.id.right_button_setting:
			startActivityForResult(new Intent(mContext, SystemSettingActivity.class), 1);
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is shared by the settings, bind-house and permission screens; any return
		// with it reloads, whatever the resultCode.
		if (requestCode == 1) {
			loadPermissionData(true);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hands off to UIHelper.Exit and consumes nothing further; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIHelper.Exit(mContext, appContext);
		}else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	/**
	 * One placeholder home with id 0, shown until real homes load and substituted whenever the
	 * server returns none.
	 */
	private static ArrayList<AccountHomePermission> defualtAccoutHomes = new ArrayList<AccountHomePermission>() {private static final long serialVersionUID = 1L;{
		add(new AccountHomePermission(0, "暂无房屋信息", "", 0, "", false, false, false, "", "", false, false, false));
	}};
	
	/**
	 * Applies load results to the views; both success cases refill accHomes, notify the adapter
	 * and may prompt for a house binding.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case LOAD_HOMES_AND_PERMISSION_SUCCESS:
					mLoading.dismiss();
					accHomes.clear();
					accHomes.addAll((ArrayList<AccountHomePermission>) msg.obj);
					mHomeAdapter.notifyDataSetChanged();
					whetherBindHouse();
					break;
				case RELOAD_HOMES_AND_PERMISSION_SUCCESS:
					mLoading.dismiss();
					accHomes.clear();
					accHomes.addAll((ArrayList<AccountHomePermission>) msg.obj);
					mHomeAdapter.notifyDataSetChanged();
					// The gallery keeps its position across the refill. If that position is still
					// in range, the selection is re-applied so the tiles match the fresh
					// permissions. With position 2 and a reload that returns two homes, 2 is not
					// less than the size, so the rebuild is skipped.
					int selectedPosition = mHomeNameGallery.getSelectedItemPosition();
					if (ValidatorUtils.notEmpty(accHomes) && accHomes.size() > selectedPosition) {
						updateCurrentPage(mHomeNameGallery, selectedPosition);
					}
					whetherBindHouse();
					break;
				case ERROR:
					mLoading.dismiss();
					String errorMessage = (String)msg.obj;
					UIHelper.ToastMessage(mContext, errorMessage);
					break;
				case TIMEOUT:
					mLoading.dismiss();
					UIHelper.ToastMessage(mContext, R.string.loading_time_out);
					break;
			}
		}
	};
	
	/**
	 * Shown after each successful load with no bound homes; its button opens
	 * BindHouseAndProduceActivity with code 1, so returning from it reloads.
	 */
	private void whetherBindHouse() {
		if (!isBindHouse) {
			CustomAlertDialog.Builder dialog = UIHelper.buildSimpleAlertDialog(
					this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(MainActivity.this, BindHouseAndProduceActivity.class);
							startActivityForResult(intent, 1);
						}
					});
			dialog.show();
		}
	}
	
	/**
	 * 房屋名称适配器
	 */
	class HomeAdapter extends BaseAdapter {
		/**
		 * This field hides the outer datas; it is the accHomes list passed in by initDatas.
		 */
		private ArrayList<AccountHomePermission> datas;
		
		public HomeAdapter(ArrayList<AccountHomePermission> datas) {
			this.datas = datas;
		}
		
		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public AccountHomePermission getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are the homes' own ids, not positions.
			return datas.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView mName;
			if (convertView == null) {
				// A recycled TextView is reused as is; only its text is replaced.
				mName  = (TextView)mInflater.inflate(R.layout.main_my_homes, parent, false);
			}else {
				mName = (TextView)convertView;
			}
			mName.setText(getItem(position).getHomeName());
			return mName;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
		// Tile ids are the ones assigned in selectedViewAuthEnabled.
		HomeAuthorityVo info = (HomeAuthorityVo) parent.getItemAtPosition(location);
		switch (info.getId()) {
			case 0:
				startActivity(new Intent(mContext, SmartHomeActivity.class));
				break;
			case 1:
				startActivity(new Intent(this, RoomAccessActivity.class));
				break;
			case 3:
				startActivity(new Intent(mContext, SecurityAlarmActivity.class));
				break;
			case 4:
				Intent monitor = new Intent(this, VideoMonitorActivity.class);
				// The home id comes from the home that AppContext stores on the latest gallery
				// selection.
				monitor.putExtra(EXTRA_HOME_ID, appContext.getUserHome().getHomeId());
				startActivity(monitor);
				break;
			case 5:
				startActivity(new Intent(mContext, EnvMonitorActivity.class));
				break;
			case 8:
				// Started with code 1 so that permission edits trigger a reload on return.
				startActivityForResult(new Intent(mContext, PermissionActivity.class), 1);
				break;
			case 9:
				Intent historyActivity = new Intent(mContext, HistoryActivity.class);
				historyActivity.putExtra("isDoorAuth", isDoorAuth);
				startActivity(historyActivity);
				break;
			case MESSAGE_ID:
				startActivity(new Intent(mContext, MessageSettingActivity.class));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Reads the outer activity's datas list, so the grid always shows the tiles of the last
	 * selected home.
	 */
	private class PermissionListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}
		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Ids are plain positions; dispatch uses the tile's own id through getItemAtPosition.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// The holder is stored in the view's tag so recycled views skip the findViewById
				// lookups.
				convertView = getLayoutInflater().inflate(R.layout.main_menu_1, null);
				holder.image = (ImageView)convertView.findViewById(R.id.main_menu_image);
				holder.title = (TextView)convertView.findViewById(R.id.main_menu_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HomeAuthorityVo vo = (HomeAuthorityVo) getItem(position);
			holder.title.setText(vo.getTitle());
			holder.image.setImageResource(vo.getImageId());
			return convertView;
		}
		
		private class ViewHolder {
			public ImageView image;
			public TextView title;
		}
	}
}
