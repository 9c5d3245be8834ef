/*
 * Edits an existing smart-home device or creates a new one by choosing a controller, device type,
 * brand and series from four collapsible lists, plus a name. onCreate reads the host id and
 * optional device id; when editing, the saved record is fetched first so its ids can preselect
 * list entries once the lists arrive. A type load chains into a brand load, which chains into a
 * series load. Every network callback posts a Message to mHandler, which fills the shared lists on
 * the UI thread. The finish button submits the selected ids, and a successful save closes the
 * screen with RESULT_OK.
 */
package com.priridor.shome.activity.smarthome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.priridor.smarthome.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备信息设置界面
 */
@SuppressLint("HandlerLeak")
public class DeviceActivity extends FrameTitleActivity implements
		View.OnClickListener {

	/**
	 * Message.what codes for mHandler: 1 to 6 mark a successful list load, record load or save,
	 * while ERROR and TIMEOUT carry failures from any of the request callbacks.
	 */
	private static final byte LOAD_ALL_CONTROLLER_SUCCESS = 1;
	private static final byte LOAD_ALL_CATEGORY_SUCCESS = 2;
	private static final byte LOAD_BRAND_SUCCESS = 3;
	private static final byte LOAD_SERIES_SUCCESS = 4;
	private static final byte LOAD_ONE_DEVICE_SUCCESS = 5;
	private static final byte SAVE_OR_UPDATE_DEVICE_SUCCESS = 6;
	private static final byte ERROR = 0x76;
	private static final byte TIMEOUT = 0x77;
	/**
	 * 根视图
	 */
	private View rootView;

	/**
	 * 设备id
	 */
	private int deviceId;
	
	/**
	 * 主机id
	 */
	private int smarthomeId;
	
	/**
	 * 控制器id
	 */
	private int controllerId;
	
	/**
	 * 类型id
	 */
	private int deviceTypeId;
	/**
	 * 品牌id
	 */
	private int brandId;
	/**
	 * 系列id
	 */
	private int seriesId;
	
	/**
	 * Shown only while a save is in flight; the save, ERROR and TIMEOUT branches of mHandler
	 * dismiss it.
	 */
	private LoadingDialog mLoading;
	
	/**
	 * 设置控制器
	 */
	private Button mControllerNav;
	/**
	 * 更改名字
	 */
	private Button mModifyName;
	/**
	 * 设备控制器名称
	 */
	private TextView mControllerNm;
	/**
	 * 设备类型名称
	 */
	private TextView mCategoryNm;
	/**
	 * 设备品牌名称
	 */
	private TextView mBrandNm;
	/**
	 * 设备系列名称
	 */
	private TextView mSeriesNm;
	/**
	 * 设备名字
	 */
	private TextView mDeviceNm;

	/**
	 * 控制器开关视图
	 */
	private CheckBox mControllerSwitch;
	/**
	 * 类型开关视图
	 */
	private CheckBox mCategorySwitch;
	/**
	 * 品牌开关视图
	 */
	private CheckBox mBrandSwitch;
	/**
	 * 系列开关视图
	 */
	private CheckBox mSeriesSwitch;

	/**
	 * 控制器列表数据
	 */
	private ArrayList<AbstractEntity> controllers;
	/**
	 * 设备类型数据
	 */
	private ArrayList<AbstractEntity> categorys;
	/**
	 * 设备品牌数据
	 */
	private ArrayList<AbstractEntity> brands;
	/**
	 * 设备系列数据
	 */
	private ArrayList<AbstractEntity> series;

	/**
	 * 控制器列表适配器
	 */
	private SimpleSelectionAdapter mControllerAdapter;
	/**
	 * 类型列表适配器
	 */
	private SimpleSelectionAdapter mCategoryAdapter;
	/**
	 * 品牌列表适配器
	 */
	private SimpleSelectionAdapter mBrandAdapter;
	/**
	 * 系列列表适配器
	 */
	private SimpleSelectionAdapter mSeriesAdapter;

	/**
	 * 控制器列表视图
	 */
	private ListView mControllerLv;
	/**
	 * 类型列表视图
	 */
	private ListView mCategoryLv;
	/**
	 * 品牌列表视图
	 */
	private ListView mBrandLv;
	/**
	 * 系列列表视图
	 */
	private ListView mSeriesLv;

	/**
	 * Created with the no-arg constructor, so it binds to the looper of the thread that builds the
	 * activity, which is the main thread; all request callbacks route their results through it so
	 * that lists and views are only touched on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		// Each what code has its own payload in msg.obj: an ArrayList of entities for codes 1 to
		// 4, a JSONObject for code 5, and a String message for code 6 and ERROR.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Replaces the controller list in place; when a saved controllerId is set, the entry
			// with that id is selected and labelled, otherwise the first entry is picked; if no id
			// matches, the adapter keeps whatever position it already had.
			case LOAD_ALL_CONTROLLER_SUCCESS: {
				ArrayList<AbstractEntity> controllerDatas = (ArrayList<AbstractEntity>) msg.obj;
				controllers.clear();
				controllers.addAll(controllerDatas);
				if (ValidatorUtils.notEmpty(controllerId)) {
					for (int i = 0; i < controllers.size(); i++) {
						if (controllers.get(i).getId() == controllerId) {
							mControllerAdapter.setPosition(i);
							mControllerNm.setText(controllers.get(i).getName());
							break;
						}
					}
				} else {
					if (ValidatorUtils.notEmpty(controllers)) {
						mControllerAdapter.setPosition(0);
					}
				}
				displayOrHiddenChildView();
				mControllerAdapter.notifyDataSetChanged();
				break;
			}
			// After choosing the type entry, brands for that type are fetched at once, which in
			// turn fetches series; an empty type list clears both lower lists, so onClick then
			// submits 0 for brand and series and the save is refused.
			case LOAD_ALL_CATEGORY_SUCCESS: {
				ArrayList<AbstractEntity> categoryDatas = (ArrayList<AbstractEntity>) msg.obj;
				categorys.clear();
				categorys.addAll(categoryDatas);
				if (ValidatorUtils.notEmpty(deviceTypeId)) {
					for (int i = 0; i < categorys.size(); i++) {
						if (categorys.get(i).getId() == deviceTypeId) {
							mCategoryAdapter.setPosition(i);
							break;
						}
					}
				}
				if (ValidatorUtils.notEmpty(categorys)) {
					// If deviceTypeId matched nothing, the adapter's earlier position is reused
					// here.
					int position = mCategoryAdapter.getPosition();
					SmarthomeAction.findAllBrands(categorys.get(position)
							.getId(), loadDataCallback(LOAD_BRAND_SUCCESS));
				} else {
					brands.clear();
					mBrandAdapter.notifyDataSetChanged();
					series.clear();
					mSeriesAdapter.notifyDataSetChanged();
				}
				displayOrHiddenChildView();
				mCategoryAdapter.notifyDataSetChanged();
				break;
			}
			// Starts the second step of the chain, triggered either by a type load or by a tap on
			// a type.
			case LOAD_BRAND_SUCCESS: {
				ArrayList<AbstractEntity> brandDatas = (ArrayList<AbstractEntity>) msg.obj;
				brands.clear();
				brands.addAll(brandDatas);
				// Resetting to 0 before matching keeps the index inside the new list: with five
				// old brands and index 4 selected, a new list of two would otherwise make get(4)
				// throw.
				mBrandAdapter.setPosition(0);
				// brandId keeps the value from the loaded record, so after the user picks another
				// type, a brand with that same id in the new list is reselected; otherwise index 0
				// stays.
				if (ValidatorUtils.notEmpty(brandId)) {
					for (int i = 0; i < brands.size(); i++) {
						if (brands.get(i).getId() == brandId) {
							mBrandAdapter.setPosition(i);
							break;
						}
					}
				}
				// Fetches series for the selected brand, which arrives as LOAD_SERIES_SUCCESS.
				if (ValidatorUtils.notEmpty(brands)) {
					int position = mBrandAdapter.getPosition();
					SmarthomeAction.findAllSerialUids(
							brands.get(position).getId(),
							loadDataCallback(LOAD_SERIES_SUCCESS));
				} else {
					series.clear();
					mSeriesAdapter.notifyDataSetChanged();
				}
				displayOrHiddenChildView();
				mBrandAdapter.notifyDataSetChanged();
				break;
			}
			// Last step of the chain; it follows the brand pattern but only refreshes the series
			// label, since nothing hangs below it.
			case LOAD_SERIES_SUCCESS: {
				ArrayList<AbstractEntity> seriesDatas = (ArrayList<AbstractEntity>) msg.obj;
				series.clear();
				series.addAll(seriesDatas);
				mSeriesAdapter.setPosition(0);
				if (ValidatorUtils.notEmpty(seriesId)) {
					for (int i = 0; i < series.size(); i++) {
						if (series.get(i).getId() == seriesId) {
							mSeriesAdapter.setPosition(i);
							break;
						}
					}
				}
				if (ValidatorUtils.notEmpty(series)) {
					int position = mSeriesAdapter.getPosition();
					mSeriesNm.setText(series.get(position).getName());
				}
				displayOrHiddenChildView();
				mSeriesAdapter.notifyDataSetChanged();
				break;
			}
			// Editing flow: the saved ids are copied first so that the controller and type loads
			// started below can preselect them, and the labels show the saved names until those
			// lists arrive. The series id is read from the "modelId" key.
			case LOAD_ONE_DEVICE_SUCCESS: {
				JSONObject jsonObj = (JSONObject) msg.obj;
				controllerId = jsonObj
						.optInt("controllerId");
				deviceTypeId = jsonObj
						.optInt("deviceTypeId");
				brandId = jsonObj.optInt("brandId");
				seriesId = jsonObj.optInt("modelId");
				mControllerNm.setText(jsonObj
						.optString("controllerName"));
				mCategoryNm.setText(jsonObj
						.optString("deviceTypeName"));
				mBrandNm.setText(jsonObj.optString("brandName"));
				mSeriesNm.setText(jsonObj.optString("modelName"));
				mDeviceNm.setText(jsonObj.optString("name"));
				//加载控制器、类型数据
				SmarthomeAction.findAllControllers(smarthomeId, loadDataCallback(LOAD_ALL_CONTROLLER_SUCCESS));
				SmarthomeAction.findAllDeviceTypes(loadDataCallback(LOAD_ALL_CATEGORY_SUCCESS));
				break;
			}
			// Shows the server message, reports RESULT_OK to the caller, then closes the screen.
			case SAVE_OR_UPDATE_DEVICE_SUCCESS:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String)msg.obj);
				setResult(Activity.RESULT_OK);
				finish();
				break;
			// Reached by failures of list loads as well as saves, so dismiss may run while the
			// dialog is not showing.
			case ERROR:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String) msg.obj);
				break;
			case TIMEOUT:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext,
						getString(R.string.loading_time_out));
				break;
			}
		}
	};

	/**
	 * A host id of 0, the default when the extra is missing, closes the screen before any view or
	 * request is set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.shome_device, null);
		setMyContentView(rootView);
		smarthomeId = getIntent().getIntExtra("smartHomeId", 0);
		if (smarthomeId == 0) {
			finish();
		} else {
			// A missing deviceId defaults to 0, which makes this a new-device screen.
			deviceId = getIntent().getIntExtra("deviceId", 0);
			initView();
			// initView must run first, because initData sets adapters on the list views that
			// initView looks up.
			initData();
		}
	}

	/**
	 * Wires the title buttons and four rows built alike: each CheckBox expands or collapses its
	 * list through displayOrHiddenChildView, tapping the checkbox's parent row flips the checkbox,
	 * and tapping a list item records the position and collapses the row.
	 */
	private void initView() {
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.finish);
		titleView.setTitleString(getIntent().getStringExtra("title"));
		titleView.setRightButtonOnClickListener(this);
		titleView.setLeftButtonOnClickListener(this);
		
		mLoading = new LoadingDialog(mContext);

		mControllerNav = (Button) rootView
				.findViewById(R.id.shome_device_controller_setting);
		mControllerNav.setOnClickListener(this);
		
		mModifyName = (Button) rootView
				.findViewById(R.id.shome_device_name_modify);
		mModifyName.setOnClickListener(this);
		
		mDeviceNm = (TextView) rootView
				.findViewById(R.id.shome_device_name);

		mControllerSwitch = (CheckBox) rootView
				.findViewById(R.id.shome_device_controller_switch);
		mControllerSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						displayOrHiddenChildView();
					}
				});
		mControllerNm = (TextView) rootView
				.findViewById(R.id.shome_device_controller_name);
		((ViewGroup) mControllerSwitch.getParent())
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Flipping the checkbox fires its change listener above, so the row tap
						// and a direct checkbox tap behave the same.
						mControllerSwitch.setChecked(!mControllerSwitch
								.isChecked());
					}
				});

		mCategorySwitch = (CheckBox) rootView
				.findViewById(R.id.shome_device_category_switch);
		mCategorySwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						displayOrHiddenChildView();
					}
				});
		mCategoryNm = (TextView) rootView
				.findViewById(R.id.shome_device_category_name);
		((ViewGroup) mCategorySwitch.getParent())
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCategorySwitch
								.setChecked(!mCategorySwitch.isChecked());
					}
				});

		mBrandSwitch = (CheckBox) rootView
				.findViewById(R.id.shome_device_brand_switch);
		mBrandSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				displayOrHiddenChildView();
			}
		});
		mBrandNm = (TextView) rootView
				.findViewById(R.id.shome_device_brand_name);
		((ViewGroup) mBrandSwitch.getParent())
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mBrandSwitch.setChecked(!mBrandSwitch.isChecked());
					}
				});

		mSeriesSwitch = (CheckBox) rootView
				.findViewById(R.id.shome_device_series_switch);
		mSeriesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				displayOrHiddenChildView();
			}
		});
		mSeriesNm = (TextView) rootView
				.findViewById(R.id.shome_device_series_name);
		((ViewGroup) mSeriesSwitch.getParent())
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mSeriesSwitch.setChecked(!mSeriesSwitch.isChecked());
					}
				});

		mControllerLv = (ListView) rootView
				.findViewById(R.id.shome_device_controller_listview);
		mControllerLv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Unchecking the switch collapses the list, and through its listener
						// redraws the label with the newly selected name.
						mControllerAdapter.setPosition(position);
						mControllerAdapter.notifyDataSetChanged();
						mControllerSwitch.setChecked(false);
					}
				});

		mCategoryLv = (ListView) rootView
				.findViewById(R.id.shome_device_category_listview);
		mCategoryLv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A new type invalidates the brand and series choices, so brands are
						// refetched for the tapped type and the chain repeats down to series.
						mCategoryAdapter.setPosition(position);
						mCategoryAdapter.notifyDataSetChanged();
						AbstractEntity item = (AbstractEntity) parent
								.getItemAtPosition(position);
						mCategorySwitch.setChecked(false);
						SmarthomeAction.findAllBrands(item.getId(),
								loadDataCallback(LOAD_BRAND_SUCCESS));
					}
				});

		mBrandLv = (ListView) rootView
				.findViewById(R.id.shome_device_brand_listview);
		mBrandLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mBrandAdapter.setPosition(position);
				mBrandAdapter.notifyDataSetChanged();
				AbstractEntity item = (AbstractEntity) parent
						.getItemAtPosition(position);
				mBrandSwitch.setChecked(false);
				// A new brand refetches only the series list; controller and type selections are
				// untouched.
				SmarthomeAction.findAllSerialUids(item.getId(),
						loadDataCallback(LOAD_SERIES_SUCCESS));
			}
		});

		mSeriesLv = (ListView) rootView
				.findViewById(R.id.shome_device_series_listview);
		mSeriesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The series row ends the chain, so selection just collapses the list.
				mSeriesAdapter.setPosition(position);
				mSeriesAdapter.notifyDataSetChanged();
				mSeriesSwitch.setChecked(false);
			}
		});
	}

	/**
	 * Each adapter is given the list that mHandler later clears and refills in place, followed by
	 * notifyDataSetChanged; the list fields are never reassigned after this.
	 */
	private void initData() {
		controllers = new ArrayList<AbstractEntity>();
		categorys = new ArrayList<AbstractEntity>();
		brands = new ArrayList<AbstractEntity>();
		series = new ArrayList<AbstractEntity>();

		mControllerAdapter = new SimpleSelectionAdapter(mContext, controllers);
		mCategoryAdapter = new SimpleSelectionAdapter(mContext, categorys);
		mBrandAdapter = new SimpleSelectionAdapter(mContext, brands);
		mSeriesAdapter = new SimpleSelectionAdapter(mContext, series);

		mControllerLv.setAdapter(mControllerAdapter);
		mCategoryLv.setAdapter(mCategoryAdapter);
		mBrandLv.setAdapter(mBrandAdapter);
		mSeriesLv.setAdapter(mSeriesAdapter);
		
		// For an existing device, controller and type loads wait until the record arrives
		// (LOAD_ONE_DEVICE_SUCCESS) so the saved ids are known before the lists are matched.
		if (ValidatorUtils.notEmpty(deviceId)) {
			loadDeviceInfo(deviceId);
		} else {
			SmarthomeAction.findAllControllers(smarthomeId, loadDataCallback(LOAD_ALL_CONTROLLER_SUCCESS));
			SmarthomeAction.findAllDeviceTypes(loadDataCallback(LOAD_ALL_CATEGORY_SUCCESS));
		}
	}

	/**
	 * Builds a callback that turns every JSON object in the reply's list into an AbstractEntity
	 * and posts the list under messageWhat; a failed reply posts ERROR with the server message,
	 * and an idle reader or writer posts TIMEOUT.
	 */
	private AcceptorCallback<SimpleData> loadDataCallback(
			final int messageWhat) {
		return new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					JSONArray jsonDatas = model.getList();
					ArrayList<AbstractEntity> result = new ArrayList<AbstractEntity>();
					// An empty array yields an empty list, which the handler branches treat as
					// nothing to select and show.
					int length = jsonDatas.length();
					for (int i = 0; i < length; i++) {
						result.add(AbstractEntity.jsonTransformBean(jsonDatas
								.getJSONObject(i)));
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
	
	/**
	 * Fetches one device record; success posts its JSONObject for LOAD_ONE_DEVICE_SUCCESS, with
	 * the same ERROR and TIMEOUT handling as loadDataCallback.
	 */
	private void loadDeviceInfo(int deviceId) {
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData model) throws Exception {
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess()) {
					msg.what = LOAD_ONE_DEVICE_SUCCESS;
					msg.obj = model.getSingleObject();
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
		SmarthomeAction.findOneDevice(deviceId, callback);
	}

	/**
	 * Checks name, controller, type, brand and series in that order; the first missing value shows
	 * its toast and nothing is sent. Zero ids reach here from onClick when a list is empty.
	 */
	private void saveOrUpdateDevice(int id, String name, int deviceTypeId,
			int brandId, int modelId, int controllerId) {
		if (ValidatorUtils.isEmpty(name)) {
			UIHelper.ToastMessage(mContext, R.string.shome_device_name_not_empty);
		} else if (ValidatorUtils.isEmpty(controllerId)) {
			UIHelper.ToastMessage(mContext, R.string.shome_device_controller_not_empty);
		} else if (ValidatorUtils.isEmpty(deviceTypeId)) {
			UIHelper.ToastMessage(mContext, R.string.shome_device_category_not_empty);
		} else if (ValidatorUtils.isEmpty(brandId)) {
			UIHelper.ToastMessage(mContext, R.string.shome_device_brand_not_empty);
		} else if (ValidatorUtils.isEmpty(modelId)) {
			UIHelper.ToastMessage(mContext, R.string.shome_device_series_not_empty);
		} else {
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

				@Override
				public void onResult(SimpleData model) throws Exception {
					Message msg = mHandler.obtainMessage();
					// The server message serves as the success toast or the error text, depending
					// on which code is chosen.
					msg.what = model.isSuccess() ? SAVE_OR_UPDATE_DEVICE_SUCCESS : ERROR;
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
			// The loading dialog appears only once every check has passed.
			mLoading.show();
			Log.i("DeviceActivity", "saveOrUpdate deviceId is " + deviceId);
			// A positive id updates the existing device, and 0 adds a new one: opening the screen
			// without a deviceId gives id 0, so addDevice is called.
			if (id > 0) {
				SmarthomeAction.updateDevice(id, name, deviceTypeId, brandId, modelId, controllerId, callback);
			} else {
				SmarthomeAction.addDevice(name, deviceTypeId, brandId, modelId, controllerId, callback);
			}
		}
	}

	/**
	 * Runs after every load and every switch change. For each row, an expanded switch hides the
	 * label, shows the list and sizes its height from its children; a collapsed one hides the list
	 * and shows the selected entry's name, or hides the label when the list is empty.
	 */
	private void displayOrHiddenChildView() {
		boolean isControllerExpand = mControllerSwitch.isChecked();
		boolean isCategoryExpand = mCategorySwitch.isChecked();
		boolean isBrandExpand = mBrandSwitch.isChecked();
		boolean isSeriesExpand = mSeriesSwitch.isChecked();

		if (isControllerExpand) {
			((View) mControllerNm.getParent()).setVisibility(View.GONE);
			mControllerLv.setVisibility(View.VISIBLE);
			UIHelper.setListViewHeightBasedOnChildren(mControllerLv);
		} else {
			((View) mControllerNm.getParent()).setVisibility(controllers
					.isEmpty() ? View.GONE : View.VISIBLE);
			// The empty check comes first so get is never called on an empty list.
			mControllerNm.setText(controllers.isEmpty() ? "" : controllers
					.get(mControllerAdapter.getPosition()).getName());
			mControllerLv.setVisibility(View.GONE);
		}

		if (isCategoryExpand) {
			mCategoryNm.setVisibility(View.GONE);
			mCategoryLv.setVisibility(View.VISIBLE);
			UIHelper.setListViewHeightBasedOnChildren(mCategoryLv);
		} else {
			mCategoryNm.setVisibility(categorys.isEmpty() ? View.GONE
					: View.VISIBLE);
			mCategoryNm.setText(categorys.isEmpty() ? "" : categorys.get(
					mCategoryAdapter.getPosition()).getName());
			mCategoryLv.setVisibility(View.GONE);
		}

		if (isBrandExpand) {
			mBrandNm.setVisibility(View.GONE);
			mBrandLv.setVisibility(View.VISIBLE);
			UIHelper.setListViewHeightBasedOnChildren(mBrandLv);
		} else {
			mBrandNm.setVisibility(brands.isEmpty() ? View.GONE : View.VISIBLE);
			mBrandNm.setText(brands.isEmpty() ? "" : brands.get(mBrandAdapter
					.getPosition()).getName());
			mBrandLv.setVisibility(View.GONE);
		}

		if (isSeriesExpand) {
			mSeriesNm.setVisibility(View.GONE);
			mSeriesLv.setVisibility(View.VISIBLE);
			UIHelper.setListViewHeightBasedOnChildren(mSeriesLv);
		} else {
			mSeriesNm
					.setVisibility(series.isEmpty() ? View.GONE : View.VISIBLE);
			mSeriesNm.setText(series.isEmpty() ? "" : series.get(
					mSeriesAdapter.getPosition()).getName());
			mSeriesLv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches the two title buttons, the controller settings button and the rename button.
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		// Ids come from the adapters' current positions rather than the saved id fields, so what
		// is sent matches what the lists show; an empty list gives 0, which saveOrUpdateDevice
		// rejects.
		case R.id.right_button:
			String name = mDeviceNm.getText().toString();
			int controllerId = controllers.isEmpty() ? 0 : controllers.get(
					mControllerAdapter.getPosition()).getId();
			int categoryId = categorys.isEmpty() ? 0 : categorys.get(
					mCategoryAdapter.getPosition()).getId();
			int brandId = brands.isEmpty() ? 0 : brands.get(
					mBrandAdapter.getPosition()).getId();
			int seriesId = series.isEmpty() ? 0 : series.get(
					mSeriesAdapter.getPosition()).getId();
			// Arguments follow the method's own order: id, name, type, brand, series, then
			// controller.
			saveOrUpdateDevice(deviceId, name, categoryId, brandId, seriesId, controllerId);
			break;
		case R.id.shome_device_controller_setting:
			// Passes the current controller list and selected index; request code 1 is the one
			// onActivityResult handles.
			Intent intent = new Intent(mContext, DeviceControllerActivity.class);
			intent.putExtra("controllers", controllers);
			intent.putExtra("index", mControllerAdapter.getPosition());
			startActivityForResult(intent, 1);
			break;
		case R.id.shome_device_name_modify:
			ModifyNameDialog dialog = new ModifyNameDialog(mContext);
			dialog.show();
			break;
		}
	}

	/**
	 * On RESULT_OK, replaces the controller list with the one returned and selects the returned
	 * index, defaulting to 0; any other result leaves the list as it was.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				controllers.clear();
				controllers
						.addAll((ArrayList<AbstractEntity>) data
								.getSerializableExtra("controllers"));
				int selectedControllerIndex = data.getIntExtra("index", 0);
				mControllerNm.setText(controllers.get(selectedControllerIndex)
						.getName());
				mControllerAdapter.setPosition(selectedControllerIndex);
				mControllerAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dialog with one text field whose OK button copies the entered text into mDeviceNm; the name
	 * is only sent to the server when the finish button is tapped.
	 */
	private class ModifyNameDialog extends DialogSupport {

		private View contentView;
		private EditTextSupport mName;

		public ModifyNameDialog(Context context) {
			super(context);
			mLoading = new LoadingDialog(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			contentView = getLayoutInflater().inflate(
					R.layout.common_modify_name_dialog, null);
			
			mName = (EditTextSupport) contentView
					.findViewById(R.id.common_modify_name);
		
			addLayoutContent(contentView);
			setTitleText(R.string.shome_device_controller_setting_note);
			setDialogHeight(150);
			
			mOkButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Input that fails validation keeps the dialog open and leaves the shown name
                    // unchanged.
                    if (mName.validate()) {
                        mDeviceNm.setText(mName.getText().toString());
                        dismiss();
                    }
                }
            });
		}

	}
	
}
