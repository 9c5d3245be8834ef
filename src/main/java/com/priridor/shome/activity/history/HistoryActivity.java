/*
 * Shows a home's history records in five tabbed lists: alarm, door opening, visitor, authority and
 * fortify. The open and visitor tabs exist only when the intent grants door access. Choosing a tab
 * for the first time attaches its adapter and footer and asks HistoryAction for the first page.
 * Scrolling that list's footer into view at rest asks for the next page. Every reply goes through
 * loadDataCallback, which turns it into a Message for mHandler; mHandler then appends the records
 * to the tab's shared ArrayList and refreshes its adapter.
 */
package com.priridor.shome.activity.history;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.adapter.history.HistoryListAdapter;
import com.priridor.shome.api.modules.HistoryAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.History;
import com.priridor.shome.entity.page.PageRequest;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 程序------>实现历史信息界面的Activity
 */
@SuppressLint("HandlerLeak")
public class HistoryActivity extends FrameTitleActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	// 通知消息标识
	private static final byte OPEN_LIST_LOAD = 0x30;
	/**
	 * Values for Message.what. The five list codes go into loadDataCallback and come back
	 * unchanged on success, while ERROR and TIMEOUT replace them on failure, so all seven must
	 * stay distinct to be told apart in mHandler.
	 */
	private static final byte VISIT_LIST_LOAD = 0x20;
	private static final byte ALARM_LIST_LOAD = 0x10;
	private static final byte AUTH_LIST_LOAD = 0x40;
	private static final byte FORTIFY_LIST_LOAD = 0X50;
	private static final byte ERROR = 0x76;
	private static final byte TIMEOUT = 0x77;

	// 默认每页显示条数
	private int limit = 10;

	private View rootView;// 父容器
	private  LinearLayout mRightView;// 右层视图
	/**
	 * Each list is handed to its HistoryListAdapter. It only grows, through addAll in mHandler,
	 * and is never cleared, so pages pile up in load order.
	 */
	private ArrayList<History> openDatas, visitDatas, alarmDatas, authDatas, fortifyDatas;// 创建数据源
	/**
	 * One paging state per tab. The scroll listeners raise the page number before each further
	 * request, and mHandler reads it back to tell a first-page reply from a later one.
	 */
	private PageRequest openPage, visitPage, alarmPage, authPage, fortifyPage;// 请求参数实体
	private RadioButton mHistoryOpen, mHistoryVisit;// 开门钥匙历史信息 ， 访客钥匙历史信息
	private RadioGroup mHistoryCategory; // 历史信息种类切换
	private ListView mOpenDoorListView, mVisitListView, mAlarmListView, mAuthListView, mFortifyListView; // 历史信息视图
	private BaseAdapter mOpenAdapter, mVisitAdapter, mAlarmAdapter, mAuthAdapter, mFortifyAdapter;
	private View mOpenLvFooter, mVisitLvFooter, mAlarmLvFooter, mAuthLvFooter, mFortifyLvFooter; // ListView加载更多
	/**
	 * Read from the "isDoorAuth" intent extra, defaulting to false. When false, the open and
	 * visitor list views, footers and listeners are never built.
	 */
	private boolean isDoorAuth = false; // 用户身份权限
	/**
	 * Taken once from the application's current home; every history request in this screen uses
	 * it.
	 */
	private int homeId; // 当前选中的家
	private LoadingDialog mLoading;// 数据加载框
	private AppContext appContext;// 全局应用

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated without a parent and passed to setMyContentView, the title-frame activity's own
		// content hook.
		rootView = mInflater.inflate(R.layout.history_layout, null);
		isDoorAuth = getIntent().getBooleanExtra("isDoorAuth", false);
		setMyContentView(rootView);
		this.appContext = (AppContext) getApplication();
		homeId = appContext.getUserHome().getHomeId();
		mLoading = new LoadingDialog(mContext);
		// initView must come before initData, because initData selects a tab and the tab listener
		// and list views must already exist.
		initView();
		initData();
	}

	/**
	 * 初始化SmartHome视图
	 */
	private void initView() {
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonSettingVisable(View.GONE);
		titleView.setRightButtonVisable(View.GONE);
		titleView.setTitleString(R.string.history_title);
		titleView.setLeftButtonOnClickListener(this);

		// Items fade in from 30% to full opacity over 1000 ms. The one controller is shared by all
		// the lists.
		AlphaAnimation alphaAnim = new AlphaAnimation(0.3f, 1.0f);
		alphaAnim.setDuration(1000);
		LayoutAnimationController animController = new LayoutAnimationController(alphaAnim);

		mRightView = (LinearLayout) this.rootView.findViewById(R.id.sliding_body);
		mHistoryCategory = (RadioGroup) this.rootView.findViewById(R.id.history_category);
		mHistoryCategory.setOnCheckedChangeListener(this);
		mHistoryOpen = (RadioButton) this.rootView.findViewById(R.id.history_open);
		mHistoryVisit = (RadioButton) this.rootView.findViewById(R.id.history_visit);
		// Hiding the two buttons leaves the open and visitor tabs unreachable, because their list
		// views stay null in this branch.
		if (!isDoorAuth) {
			mHistoryOpen.setVisibility(View.GONE);
			mHistoryVisit.setVisibility(View.GONE);
		} else { // 有门禁权限时显示 开门记录 与 访客记录
			mVisitLvFooter = mInflater.inflate(R.layout.listview_loadmore_footer, null);
			mVisitListView = (ListView) this.rootView.findViewById(R.id.history_visit_listview);
			mVisitListView.setLayoutAnimation(animController);
			mVisitListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// No paging while the list is empty, whether its first page is still loading
					// or came back with no records.
					if (visitDatas.size() == 0)
						return;
					boolean scrollEnd = false;
					// getPositionForView throws or returns an unmatched value when the footer is
					// not laid out. The exception is swallowed, so scrollEnd stays false.
					try {
						if (view.getPositionForView(mVisitLvFooter) == view.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
					}
					// Paging fires only when scrolling stops with the footer as the last visible
					// row. For example, after the first visitor page, visitPage goes from page 0
					// to 1 before the request; the reply then sees 1 > 0 and hides this footer
					// instead of the loading dialog.
					if (scrollEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						mVisitLvFooter.setVisibility(View.VISIBLE);
						int pageIndex = visitPage.getPageNumber();
						visitPage.setPageNumber(pageIndex + 1);
						HistoryAction.visitHistoryWithHome(homeId, visitPage.getOffset(), visitPage.getPageSize(),
								loadDataCallback(VISIT_LIST_LOAD));
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			mOpenLvFooter = mInflater.inflate(R.layout.listview_loadmore_footer, null);
			mOpenDoorListView = (ListView) this.rootView.findViewById(R.id.history_open_listview);
			mOpenDoorListView.setLayoutAnimation(animController);
			mOpenDoorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (openDatas.size() == 0)
						return;
					boolean scrollEnd = false;
					try {
						if (view.getPositionForView(mOpenLvFooter) == view.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
					}
					if (scrollEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						mOpenLvFooter.setVisibility(View.VISIBLE);
						int pageIndex = openPage.getPageNumber();
						openPage.setPageNumber(pageIndex + 1);
						HistoryAction.openHistoryWithHome(homeId, openPage.getOffset(), openPage.getPageSize(),
								loadDataCallback(OPEN_LIST_LOAD));
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
		// The alarm, authority and fortify lists are built for every user and follow the same
		// footer-and-scroll pattern as above.
		mAlarmLvFooter = mInflater.inflate(R.layout.listview_loadmore_footer, null);
		mAlarmListView = (ListView) this.rootView.findViewById(R.id.history_alarm_listview);
		mAlarmListView.setLayoutAnimation(animController);
		mAlarmListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (alarmDatas.size() == 0)
					return;
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(mAlarmLvFooter) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}
				if (scrollEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mAlarmLvFooter.setVisibility(View.VISIBLE);
					int pageIndex = alarmPage.getPageNumber();
					alarmPage.setPageNumber(pageIndex + 1);
					HistoryAction.alarmHistoryWithHome(homeId, alarmPage.getOffset(), alarmPage.getPageSize(),
							loadDataCallback(ALARM_LIST_LOAD));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Authority list: same paging rule, requested through authorityHistoryWithHome.
		mAuthLvFooter = mInflater.inflate(R.layout.listview_loadmore_footer, null);
		mAuthListView = (ListView) this.rootView.findViewById(R.id.history_permission_listview);
		mAuthListView.setLayoutAnimation(animController);
		mAuthListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (authDatas.size() == 0)
					return;
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(mAuthLvFooter) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}
				if (scrollEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mAuthLvFooter.setVisibility(View.VISIBLE);
					int pageIndex = authPage.getPageNumber();
					authPage.setPageNumber(pageIndex + 1);
					HistoryAction.authorityHistoryWithHome(homeId, authPage.getOffset(), authPage.getPageSize(),
							loadDataCallback(AUTH_LIST_LOAD));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Fortify list: same paging rule, requested through fortifyHistoryWithHome.
		mFortifyLvFooter = mInflater.inflate(R.layout.listview_loadmore_footer, null);
		mFortifyListView = (ListView) this.rootView.findViewById(R.id.history_fortify_listview);
		mFortifyListView.setLayoutAnimation(animController);
		mFortifyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (fortifyDatas.size() == 0)
					return;
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(mFortifyLvFooter) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}
				if (scrollEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mFortifyLvFooter.setVisibility(View.VISIBLE);
					int pageIndex = fortifyPage.getPageNumber();
					fortifyPage.setPageNumber(pageIndex + 1);
					HistoryAction.fortifyHistoryWithHome(homeId, fortifyPage.getOffset(),
							fortifyPage.getPageSize(), loadDataCallback(FORTIFY_LIST_LOAD));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The lists and page requests must exist before the tab is checked below, because the tab
		// listener passes them to the adapter and reads the page at once.
		alarmDatas = new ArrayList<History>();
		visitDatas = new ArrayList<History>();
		openDatas = new ArrayList<History>();
		authDatas = new ArrayList<History>();
		fortifyDatas = new ArrayList<History>();
		alarmPage = new PageRequest(0, limit);
		visitPage = new PageRequest(0, limit);
		openPage = new PageRequest(0, limit);
		authPage = new PageRequest(0, limit);
		fortifyPage = new PageRequest(0, limit);
		// Selects the alarm tab. Through the listener set in initView, this builds its adapter and
		// sends the first request.
		mHistoryCategory.check(R.id.history_alarm);
	}

	/**
	 * 显示新的ListView界面，并且隐藏其他ListView布局
	 * 
	 * @param displayListView
	 */
	private void hiddenAllListViewAndDisplayOneListView(View displayListView) {
		// Hides every child of sliding_body, not just the five lists, so any other child there is
		// also hidden on each tab switch.
		int length = mRightView.getChildCount();
		for (int i = 0; i < length; i++) {
			mRightView.getChildAt(i).setVisibility(View.GONE);
		}
		displayListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Only the title bar's back button is handled; it closes the screen.
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A null adapter marks the tab's first selection. Later selections only swap visibility
		// and keep the pages already loaded, so each tab fetches its first page once per activity.
		switch (checkedId) {
		case R.id.history_alarm: // 报警历史记录页
			if (mAlarmAdapter == null) {
				mAlarmAdapter = new HistoryListAdapter(this.mContext, alarmDatas);
				mAlarmListView.addFooterView(mAlarmLvFooter); // 添加底部视图 必须在setAdapter前
				mAlarmListView.setAdapter(mAlarmAdapter);
				// The blocking dialog is shown only for a first page. mHandler dismisses it on a
				// page-0 reply, an error or a timeout.
				mLoading.show();
				HistoryAction.alarmHistoryWithHome(homeId, alarmPage.getOffset(), alarmPage.getPageSize(),
						loadDataCallback(ALARM_LIST_LOAD));
			}
			hiddenAllListViewAndDisplayOneListView(mAlarmListView);
			break;
		case R.id.history_open: // 开门历史记录页
			if (mOpenAdapter == null) {
				mOpenAdapter = new HistoryListAdapter(this.mContext, openDatas);
				mOpenDoorListView.addFooterView(mOpenLvFooter); // 添加底部视图 必须在setAdapter前
				mOpenDoorListView.setAdapter(mOpenAdapter);
				mLoading.show();
				HistoryAction.openHistoryWithHome(homeId, openPage.getOffset(), openPage.getPageSize(),
						loadDataCallback(OPEN_LIST_LOAD));
			}
			hiddenAllListViewAndDisplayOneListView(mOpenDoorListView);
			break;
		case R.id.history_visit: // 访客历史记录页
			if (mVisitAdapter == null) {
				mVisitAdapter = new HistoryListAdapter(this.mContext, visitDatas);
				mVisitListView.addFooterView(mVisitLvFooter);// 添加底部视图 必须在setAdapter前
				mVisitListView.setAdapter(mVisitAdapter);
				mLoading.show();
				HistoryAction.visitHistoryWithHome(homeId, visitPage.getOffset(), visitPage.getPageSize(),
						loadDataCallback(VISIT_LIST_LOAD));
			}
			hiddenAllListViewAndDisplayOneListView(mVisitListView);
			break;
		// Authority tab: same first-load steps as the tabs above.
		case R.id.history_permission:
			if (mAuthAdapter == null) {
				mAuthAdapter = new HistoryListAdapter(mContext, authDatas);
				mAuthListView.addFooterView(mAuthLvFooter);
				mAuthListView.setAdapter(mAuthAdapter);
				mLoading.show();
				HistoryAction.authorityHistoryWithHome(homeId, authPage.getOffset(), authPage.getPageSize(),
						loadDataCallback(AUTH_LIST_LOAD));
			}
			hiddenAllListViewAndDisplayOneListView(mAuthListView);
			break;
		// Fortify tab: same first-load steps as the tabs above.
		case R.id.history_fortify:
			if (mFortifyAdapter == null) {
				mFortifyAdapter = new HistoryListAdapter(mContext, fortifyDatas);
				mFortifyListView.addFooterView(mFortifyLvFooter);
				mFortifyListView.setAdapter(mFortifyAdapter);
				mLoading.show();
				HistoryAction.fortifyHistoryWithHome(homeId, fortifyPage.getOffset(), fortifyPage.getPageSize(),
						loadDataCallback(FORTIFY_LIST_LOAD));
			}
			hiddenAllListViewAndDisplayOneListView(mFortifyListView);
			break;
		}
	}

	/**
	 * 数据操作的回调函数
	 */
	private AcceptorCallback<SimpleData> loadDataCallback(final int messageWhat) {
		// The callback only builds a Message and hands it to mHandler. All list and view changes
		// happen in handleMessage, on the thread that owns mHandler.
		return new AcceptorCallback<SimpleData>() {
			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				// On success, each JSON object is converted with History.jsonTransformBean. A
				// missing or empty list yields an empty ArrayList, never null, so mHandler's
				// addAll receives a list.
				if (model.isSuccess()) {
					JSONArray list = model.getList();
					ArrayList<History> result = new ArrayList<History>();
					if (ValidatorUtils.notEmpty(list)) {
						for (int i = 0; i < list.length(); i++) {
							result.add(History.jsonTransformBean(list.getJSONObject(i)));
						}
					}
					msg.what = messageWhat;
					msg.obj = result;
				} else {
					msg.what = ERROR;
					msg.obj = model.getMessage();
				}
				// Queues the message on mHandler instead of calling it directly.
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
		};
	}

	/**
	 * Created as a field with no Looper argument, so it binds to the thread that builds the
	 * activity and runs handleMessage on that thread.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each list case does the same thing: hide the footer or the dialog, toast when the
			// page is empty, append the page, then refresh the adapter. Only the tab's own fields
			// differ.
			case ALARM_LIST_LOAD: {
				ArrayList<History> alarmResults = (ArrayList<History>) msg.obj;
				// A page number above 0 means this reply is a later page from scrolling, so only
				// the footer is hidden. Page 0 is the first page, which closes the loading dialog.
				if (alarmPage.getPageNumber() > 0) { // 加载更多
					mAlarmLvFooter.setVisibility(View.GONE); // 隐藏底部加载视图
					if (ValidatorUtils.isEmpty(alarmResults))
						UIHelper.ToastMessage(mContext, R.string.load_done);
				} else {
					mLoading.dismiss();
					if (ValidatorUtils.isEmpty(alarmResults))
						UIHelper.ToastMessage(mContext, R.string.not_data);
				}
				// Appends after the toast checks, so an empty page changes nothing but still
				// triggers a refresh.
				alarmDatas.addAll(alarmResults);
				mAlarmAdapter.notifyDataSetChanged();
			}
				break;
			case VISIT_LIST_LOAD: {
				ArrayList<History> visitResults = (ArrayList<History>) msg.obj;
				if (visitPage.getPageNumber() > 0) { // 加载更多
					mVisitLvFooter.setVisibility(View.GONE); // 隐藏底部加载视图
					if (ValidatorUtils.isEmpty(visitResults))
						UIHelper.ToastMessage(mContext, R.string.load_done);
				} else {
					mLoading.dismiss();
					if (ValidatorUtils.isEmpty(visitResults))
						UIHelper.ToastMessage(mContext, R.string.not_data);
				}
				visitDatas.addAll(visitResults);
				mVisitAdapter.notifyDataSetChanged();
			}
				break;
			case OPEN_LIST_LOAD: {
				ArrayList<History> openResults = (ArrayList<History>) msg.obj;
				if (openPage.getPageNumber() > 0) { // 加载更多
					mOpenLvFooter.setVisibility(View.GONE); // 隐藏底部加载视图
					if (ValidatorUtils.isEmpty(openResults))
						UIHelper.ToastMessage(mContext, R.string.load_done);
				} else {
					mLoading.dismiss();
					if (ValidatorUtils.isEmpty(openResults))
						UIHelper.ToastMessage(mContext, R.string.not_data);
				}
				openDatas.addAll(openResults);
				mOpenAdapter.notifyDataSetChanged();
			}
				break;
			case AUTH_LIST_LOAD: {
				ArrayList<History> authResults = (ArrayList<History>) msg.obj;
				if (authPage.getPageNumber() > 0) { // 加载更多
					mAuthLvFooter.setVisibility(View.GONE); // 隐藏底部加载视图
					if (ValidatorUtils.isEmpty(authResults))
						UIHelper.ToastMessage(mContext, R.string.load_done);
				} else {
					mLoading.dismiss();
					if (ValidatorUtils.isEmpty(authResults))
						UIHelper.ToastMessage(mContext, R.string.not_data);
				}
				authDatas.addAll(authResults);
				mAuthAdapter.notifyDataSetChanged();
			}
				break;
			case FORTIFY_LIST_LOAD: {
				ArrayList<History> fortifyResults = (ArrayList<History>) msg.obj;
				if (fortifyPage.getPageNumber() > 0) { // 加载更多
					mFortifyLvFooter.setVisibility(View.GONE); // 隐藏底部加载视图
					if (ValidatorUtils.isEmpty(fortifyResults))
						UIHelper.ToastMessage(mContext, R.string.load_done);
				} else {
					mLoading.dismiss();
					if (ValidatorUtils.isEmpty(fortifyResults))
						UIHelper.ToastMessage(mContext, R.string.not_data);
				}
				fortifyDatas.addAll(fortifyResults);
				mFortifyAdapter.notifyDataSetChanged();
			}
				break;
			// Only closes the dialog and warns; a visible footer from a paging request stays
			// shown.
			case TIMEOUT:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			// msg.obj holds the String from model.getMessage() set in loadDataCallback.
			case ERROR:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			}
		}
	};

}
