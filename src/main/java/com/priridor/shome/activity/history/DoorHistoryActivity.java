/*
 * Shows the access history of one door, given by the "doorId" intent extra, as three paged lists
 * (door openings, doorbell rings and alarms) that a radio group switches between. Choosing a tab
 * for the first time builds its adapter and footer and requests its first page. Scrolling that
 * list to its end while idle requests the next page. Every request goes through loadDataCallback,
 * which parses the reply into History rows and posts them to mHandler. The handler then appends
 * them to that tab's list and refreshes its adapter, or reports an error or timeout.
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
import android.widget.RadioGroup;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.adapter.history.HistoryListAdapter;
import com.priridor.shome.api.modules.HistoryAction;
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
 * 门禁记录界面
 */
@SuppressLint("HandlerLeak")
public class DoorHistoryActivity extends FrameTitleActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Message codes for mHandler: each list has its own code, so one handler can route a page to
	 * the right list, while ERROR and TIMEOUT are shared by all three lists.
	 */
	private static final byte OPEN_LIST_LOAD = 0x30;
	private static final byte DOORBELL_LIST_LOAD = 0x40;
	private static final byte ALARM_LIST_LOAD = 0x10;
	private static final byte ERROR = 0x76;
	private static final byte TIMEOUT = 0x77;

	private View rootView;
	private LoadingDialog mLoading;
	private RadioGroup mHistoryCategory;
	private LinearLayout mRightView;
	private BaseAdapter mOpenAdapter;
	private ListView mOpenListView;
	private View mOpenLvFooter;
	private BaseAdapter mDoorBellAdapter;
	private ListView mDoorBellListView;
	private View mDoorBellLvFooter;
	private BaseAdapter mAlarmAdapter;
	private ListView mAlarmListView;
	private View mAlarmLvFooter;
	private int doorId;
	private ArrayList<History> openDatas;
	private ArrayList<History> doorbellDatas;
	private ArrayList<History> alarmDatas;
	private PageRequest openPage;
	private PageRequest doorbellPage;
	private PageRequest alarmPage;
	/**
	 * Page size of every request.
	 */
	private int limit = 10;

	/**
	 * Created with no looper argument while the activity is built, so it runs on the main thread;
	 * this lets it touch views that the network callbacks must not touch directly.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			ArrayList<History> results;
			switch (msg.what) {
			// Example: a first open-history page with zero rows dismisses the dialog and shows
			// not_data. After a scroll has raised openPage to 1, an empty page hides the footer
			// and shows load_done.
			case OPEN_LIST_LOAD:
				results = (ArrayList<History>) msg.obj;
				// Page 0 is the first load: the loading dialog is dismissed and an empty result
				// means there is no data at all. A later page, however many rows came before it,
				// hides the footer, and an empty one means everything is loaded.
				if (openPage.getPageNumber() > 0) {
					mOpenLvFooter.setVisibility(View.GONE);
					if (ValidatorUtils.isEmpty(results)) {
						UIHelper.ToastMessage(mContext, R.string.load_done);
					}
				} else {
					mLoading.dismiss();
					if (ValidatorUtils.isEmpty(results)) {
						UIHelper.ToastMessage(mContext, R.string.not_data);
					}
				}
				// Rows are appended, never replaced, so each page extends what earlier pages
				// already loaded into the shared list.
				openDatas.addAll(results);
				mOpenAdapter.notifyDataSetChanged();
				break;
			case DOORBELL_LIST_LOAD:
				results = (ArrayList<History>) msg.obj;
				if (doorbellPage.getPageNumber() > 0) {
					mDoorBellLvFooter.setVisibility(View.GONE);
					if (ValidatorUtils.isEmpty(results)) {
						UIHelper.ToastMessage(mContext, R.string.load_done);
					}
				} else {
					mLoading.dismiss();
					if (ValidatorUtils.isEmpty(results)) {
						UIHelper.ToastMessage(mContext, R.string.not_data);
					}
				}
				doorbellDatas.addAll(results);
				mDoorBellAdapter.notifyDataSetChanged();
				break;
			case ALARM_LIST_LOAD:
				results = (ArrayList<History>) msg.obj;
				if (alarmPage.getPageNumber() > 0) {
					mAlarmLvFooter.setVisibility(View.GONE);
					if (ValidatorUtils.isEmpty(results)) {
						UIHelper.ToastMessage(mContext, R.string.load_done);
					}
				} else {
					mLoading.dismiss();
					if (ValidatorUtils.isEmpty(results)) {
						UIHelper.ToastMessage(mContext, R.string.not_data);
					}
				}
				alarmDatas.addAll(results);
				mAlarmAdapter.notifyDataSetChanged();
				break;
			// Used for every list, so the dialog is dismissed here even when the failed request
			// was a later page.
			case ERROR:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			case TIMEOUT:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = mInflater.inflate(R.layout.history_door_layout, null);
		setMyContentView(rootView);

		// 0 is the fallback when the extra is missing, and it is the value passed to
		// ValidatorUtils.isEmpty.
		doorId = this.getIntent().getIntExtra("doorId", 0);
		if (ValidatorUtils.isEmpty(doorId)) {
			finish();
		}

		mLoading = new LoadingDialog(mContext);
		initView();
		initData();
	}

	private void initView() {
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonSettingVisable(View.GONE);
		titleView.setRightButtonVisable(View.GONE);
		titleView.setTitleString(R.string.history_title);
		titleView.setLeftButtonOnClickListener(this);

		AlphaAnimation alphaAnim = new AlphaAnimation(0.3f, 1f);
		alphaAnim.setDuration(1000);
		LayoutAnimationController animController = new LayoutAnimationController(alphaAnim);

		mRightView = (LinearLayout) rootView.findViewById(R.id.sliding_body);
		mHistoryCategory = (RadioGroup) rootView.findViewById(R.id.history_door_category);
		mHistoryCategory.setOnCheckedChangeListener(this);

		// The footer is inflated on its own and only added to the list later, when the tab is
		// first chosen.
		mOpenLvFooter = mInflater.inflate(R.layout.listview_loadmore_footer, null);
		mOpenListView = (ListView) rootView.findViewById(R.id.history_door_open_listview);
		mOpenListView.setLayoutAnimation(animController);
		mOpenListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// No paging while the list is empty, so an empty first page never triggers a
				// request for page 1.
				if (openDatas.size() != 0) {
					boolean scrollEnd = false;
					try {
						// The footer being the last visible position means the list is scrolled to
						// its end (hidden, it is still a row); the comparison fails while it is detached.
						if (view.getPositionForView(mOpenLvFooter) == view.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						scrollEnd = false;
					}
					// Loads only once scrolling has stopped at the end. The page number is raised
					// before the request so that getOffset reflects the next page.
					if (scrollEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						mOpenLvFooter.setVisibility(View.VISIBLE);
						openPage.setPageNumber(openPage.getPageNumber() + 1);
						HistoryAction.openHistoryWithDoor(doorId, openPage.getOffset(), openPage.getPageSize(), loadDataCallback(OPEN_LIST_LOAD));
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Same paging scheme as the open list, using the doorbell list, footer and page.
		mDoorBellListView = (ListView) rootView.findViewById(R.id.history_door_bell_listview);
		mDoorBellLvFooter = mInflater.inflate(R.layout.listview_loadmore_footer, null);
		mDoorBellListView.setLayoutAnimation(animController);
		mDoorBellListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (doorbellDatas.size() != 0) {
					boolean scrollEnd = false;
					try {
						if (view.getPositionForView(mDoorBellLvFooter) == view.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						scrollEnd = false;
					}
					if (scrollEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						mDoorBellLvFooter.setVisibility(View.VISIBLE);
						doorbellPage.setPageNumber(doorbellPage.getPageNumber() + 1);
						HistoryAction.doorBellHistoryWithDoor(doorId, doorbellPage.getOffset(), doorbellPage.getPageSize(),
								loadDataCallback(DOORBELL_LIST_LOAD));
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Same paging scheme as the open list, using the alarm list, footer and page.
		mAlarmLvFooter = mInflater.inflate(R.layout.listview_loadmore_footer, null);
		mAlarmListView = (ListView) rootView.findViewById(R.id.history_door_alarm_listview);
		mAlarmListView.setLayoutAnimation(animController);
		mAlarmListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (alarmDatas.size() != 0) {
					boolean scrollEnd = false;
					try {
						if (view.getPositionForView(mAlarmLvFooter) == view.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						scrollEnd = false;
					}
					if (scrollEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						mAlarmLvFooter.setVisibility(View.VISIBLE);
						alarmPage.setPageNumber(alarmPage.getPageNumber() + 1);
						HistoryAction.alarmHistoryWithDoor(doorId, alarmPage.getOffset(), alarmPage.getPageSize(),
								loadDataCallback(ALARM_LIST_LOAD));
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void initData() {
		// The lists and pages must exist before check() below, because check() fires
		// onCheckedChanged, which builds an adapter on these lists and sends a request from a
		// page.
		alarmDatas = new ArrayList<History>();
		openDatas = new ArrayList<History>();
		doorbellDatas = new ArrayList<History>();
		alarmPage = new PageRequest(0, limit);
		openPage = new PageRequest(0, limit);
		doorbellPage = new PageRequest(0, limit);

		// Selects the open tab, which loads its first page and shows that list.
		mHistoryCategory.check(R.id.history_door_open);
	}

	/**
	 * Hides every child of the sliding body and then shows the given view. If that view is one of
	 * those children, it ends up as the only one visible.
	 */
	private void hiddenAllListViewAndDisplayOneListView(View displayListView) {
		int length = mRightView.getChildCount();
		for (int i = 0; i < length; i++) {
			mRightView.getChildAt(i).setVisibility(View.GONE);
		}
		displayListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.history_door_open:
			// A null adapter marks the first visit to this tab. Later visits only switch
			// visibility, so the loaded rows, their paging state and the first-page request are
			// not repeated.
			if (mOpenAdapter == null) {
				mOpenAdapter = new HistoryListAdapter(mContext, openDatas);
				// The footer is added before setAdapter, as older ListView versions require.
				mOpenListView.addFooterView(mOpenLvFooter);
				mOpenListView.setAdapter(mOpenAdapter);

				// The dialog is shown only for first-page requests. The handler dismisses it when
				// page 0 arrives or on an error or timeout.
				mLoading.show();
				HistoryAction.openHistoryWithDoor(doorId, openPage.getOffset(), openPage.getPageSize(),
						loadDataCallback(OPEN_LIST_LOAD));
			}
			this.hiddenAllListViewAndDisplayOneListView(mOpenListView);
			break;
		// Same lazy first load as the open tab, for the doorbell list.
		case R.id.history_door_bell:
			if (mDoorBellAdapter == null) {
				mDoorBellAdapter = new HistoryListAdapter(mContext, doorbellDatas);
				mDoorBellListView.addFooterView(mDoorBellLvFooter);
				mDoorBellListView.setAdapter(mDoorBellAdapter);

				mLoading.show();
				HistoryAction.doorBellHistoryWithDoor(doorId, doorbellPage.getOffset(), doorbellPage.getPageSize(),
						loadDataCallback(DOORBELL_LIST_LOAD));
			}
			this.hiddenAllListViewAndDisplayOneListView(mDoorBellListView);
			break;
		// Same lazy first load as the open tab, for the alarm list.
		case R.id.history_door_alarm:
			if (mAlarmAdapter == null) {
				mAlarmAdapter = new HistoryListAdapter(mContext, alarmDatas);
				mAlarmListView.addFooterView(mAlarmLvFooter);
				mAlarmListView.setAdapter(mAlarmAdapter);

				mLoading.show();
				HistoryAction.alarmHistoryWithDoor(doorId, alarmPage.getOffset(), alarmPage.getPageSize(),
						loadDataCallback(ALARM_LIST_LOAD));
			}
			this.hiddenAllListViewAndDisplayOneListView(mAlarmListView);
			break;
		}
	}

	/**
	 * Builds the reply handler for one request. messageWhat selects which list the parsed rows go
	 * to, so one method serves all three lists.
	 */
	private AcceptorCallback<SimpleData> loadDataCallback(final int messageWhat) {
		return new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();

				// A successful reply with a missing or empty list still sends an empty result. The
				// handler reads that as no data on page 0, or as all loaded on later pages.
				if (model.isSuccess()) {
					JSONArray list = model.getList();
					ArrayList<History> result = new ArrayList<History>();
					if (ValidatorUtils.notEmpty(list)) {
						for (int i = 0; i < list.length(); i++) {
							// Each JSON object becomes one History, in the order of the array.
							result.add(History.jsonTransformBean(list.getJSONObject(i)));
						}
					}

					msg.what = messageWhat;
					msg.obj = result;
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
	}
}
