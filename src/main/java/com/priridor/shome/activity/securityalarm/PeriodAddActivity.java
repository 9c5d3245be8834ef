/*
 * Lets the user create or edit one time period for a security-alarm arming setup: a start and end
 * time picked on hour and minute wheels in a dialog, plus a set of weekdays or a repeat-every-day
 * switch. The intent extras fortifyid and timeid select the target. A timeid of -1 means a new
 * period; otherwise the passed Period fills the form. The day selection lives in selectWeek and
 * week_repeat, which the checkbox listener, the switch and showSwicth keep in step with the
 * checkboxes. Saving builds a one-element JSON array and sends it through SecurityAlarmAction as
 * an add or an update, and the network callbacks post a Message to handler, which dismisses the
 * loading dialog, shows the server message and finishes the activity.
 */
package com.priridor.shome.activity.securityalarm;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.SecurityAlarmAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.Period;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.FormTitleLayout;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.shome.widget.wheel.NumericWheelAdapter;
import com.priridor.shome.widget.wheel.OnWheelChangedListener;
import com.priridor.shome.widget.wheel.OnWheelScrollListener;
import com.priridor.shome.widget.wheel.WheelView;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
public class PeriodAddActivity extends FrameTitleActivity implements View.OnClickListener{
	// Shown when a save request is sent, and dismissed either by the handler when a reply arrives
	// or by the idle-timeout callback.
	private LoadingDialog mLoading;
	private FormTitleLayout period_name_layout;
	// Used as a set of checkbox view ids: key and value are always the same id, and spliceWeek
	// maps the keys to day numbers 1 (Monday) to 7 (Sunday).
	private HashMap<Integer,Integer> selectWeek = new HashMap<Integer,Integer>();// 存放周期对应的选中状态
	private ImageView mode_repeat_image;
	private LinearLayout week;
	private WheelView starthour;
	private WheelView startmins;
	private WheelView endhour;
	private WheelView endmins;
	private CheckBox sunday, monday, tuesday, wednesday, thursday, friday, saturday;
	private boolean timeScrolled = false;
	private TextView starttime;
	private TextView endtime;
	private Period period;
	private LinearLayout time_layout;	
	// Target arming setup id from the intent, passed unchanged to both the add and the update
	// request; it stays -1 when the extra is missing.
	private int fortifyid  = -1;
	// A value of -1 makes saving call addfortifytime instead of updatefortifytime, and it is sent
	// as timeId in the JSON either way.
	private int timeid = -1;
	// When true, the saved week string is "0" instead of a day list, and unchecking any single day
	// turns it off.
	private boolean week_repeat = false;//周期重复

	// What codes for messages sent to handler; they only need to differ from each other within
	// this activity.
	private static final byte ADDFORTIFYTIME_SUC = 0x07;
	private static final byte ADDFORTIFYTIME_ERR = 0x08;
	private static final byte UPDATEFORTIFYTIME_SUC = 0x09;
	private static final byte UPDATEFORTIFYTIME_ERR = 0x10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: views must be found before listeners are attached, and listeners must
		// be attached before getModeInfo, so that its setCheck calls run through
		// CheckboxOncheckListener.
		super.onCreate(savedInstanceState);
		setMyContentView(R.layout.securityalarm_add_period_layout);
		initView();
		addEvent();
		getModeInfo();
	}
	// Finds the form views and sets the title-bar labels; the name row gets a label but stays
	// hidden.
	private void initView() {
		mLoading = new LoadingDialog(mContext);
		period_name_layout = (FormTitleLayout) findViewById(R.id.period_name_layout);
		week = (LinearLayout) findViewById(R.id.week);
		mode_repeat_image = (ImageView) findViewById(R.id.mode_repeat_image);
		starttime = (TextView)findViewById(R.id.starttime);
		endtime = (TextView)findViewById(R.id.endtime);
		time_layout = (LinearLayout) findViewById(R.id.time_layout);
		
		period_name_layout.setTextLable(getResources().getString(R.string.securityalarm_add_period_timing_manage));
		period_name_layout.setVisibility(View.GONE);
		
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.save);
		titleView.setTitleString(R.string.securityalarm_add_period_title);
		sunday = (CheckBox) findViewById(R.id.sunday);
		monday = (CheckBox) findViewById(R.id.monday);
		tuesday = (CheckBox) findViewById(R.id.tuesday);
		wednesday = (CheckBox) findViewById(R.id.wednesday);
		thursday = (CheckBox) findViewById(R.id.thursday);
		friday = (CheckBox) findViewById(R.id.friday);
		saturday = (CheckBox) findViewById(R.id.saturday);
	}

	// Each weekday checkbox gets its own listener instance, but all of them share selectWeek and
	// week_repeat through the outer activity.
	private void addEvent() {
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);
		week.setOnClickListener(this);
		mode_repeat_image.setOnClickListener(this);
		time_layout.setOnClickListener(this);
		sunday.setOnCheckedChangeListener(new CheckboxOncheckListener());
		monday.setOnCheckedChangeListener(new CheckboxOncheckListener());
		tuesday.setOnCheckedChangeListener(new CheckboxOncheckListener());
		wednesday.setOnCheckedChangeListener(new CheckboxOncheckListener());
		thursday.setOnCheckedChangeListener(new CheckboxOncheckListener());
		friday.setOnCheckedChangeListener(new CheckboxOncheckListener());
		saturday.setOnCheckedChangeListener(new CheckboxOncheckListener());
	}

	
	// Keeps selectWeek, the text colour and the repeat switch consistent with each checkbox
	// change, whether it comes from a tap or from setCheck.
	private class CheckboxOncheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				buttonView.setTextColor(Color.RED);
				selectWeek.put(buttonView.getId(), buttonView.getId());
				// Checking the seventh day turns the switch on with changeOther false, so only the
				// switch image and flag change and the days are not rewritten while their
				// listeners are running.
				if(selectWeek.size()==7){
					showSwicth(true,false,R.drawable.switch_on,Color.RED);
				}
			} else {
				buttonView.setTextColor(Color.BLACK);
				// Unchecking any day while repeat is on turns the switch off without clearing the
				// other days, so unchecking Sunday from a full week leaves the six other days
				// selected.
				if(week_repeat){
					showSwicth(false,false,R.drawable.switch_off,Color.BLACK);
				}
				if(selectWeek.containsKey(buttonView.getId()))
					selectWeek.remove(buttonView.getId());
			}
		}
	}
	
	/**
	 * 获取跳转参数值
	 */
	private void getModeInfo() {
		// Reads fortifyid and timeid from the extras; when there are no extras, both stay -1 and
		// the form opens as a new period.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			fortifyid = bundle.getInt("fortifyid",-1);
			timeid = bundle.getInt("timeid",-1);
		}
		// An existing period requires a Serializable Period under "period"; its week string is
		// either "0" for every day or a comma list of day numbers.
		if(timeid!=-1){
			period = (Period) bundle.getSerializable("period");
			String week = period.getWeek();
			// "0" turns repeat on with changeOther true, which selects, checks and reddens all
			// seven days.
			if("0".equals(week)){
				mode_repeat_image.setImageDrawable(getResources().getDrawable(
						R.drawable.switch_on));
				showSwicth(true, true, R.drawable.switch_on, Color.RED);
			}else{
				// For example, "1,3" puts the Monday and Wednesday ids into selectWeek and colours
				// those boxes red; entries other than 1 to 7 are ignored.
				String days[] = week.split(",");
				if(days.length>0){
					for(int i = 0 ; i<days.length ; i++){
						if("1".equals(days[i])){
							selectWeek.put(R.id.monday, R.id.monday);
							monday.setTextColor(Color.RED);
						}else if("2".equals(days[i])){
							selectWeek.put(R.id.tuesday, R.id.tuesday);
							tuesday.setTextColor(Color.RED);
						}else if("3".equals(days[i])){
							selectWeek.put(R.id.wednesday, R.id.wednesday);
							wednesday.setTextColor(Color.RED);
						}else if("4".equals(days[i])){
							selectWeek.put(R.id.thursday, R.id.thursday);
							thursday.setTextColor(Color.RED);
						}else if("5".equals(days[i])){
							selectWeek.put(R.id.friday, R.id.friday);
							friday.setTextColor(Color.RED);
						}else if("6".equals(days[i])){
							selectWeek.put(R.id.saturday, R.id.saturday);
							saturday.setTextColor(Color.RED);
						}else if("7".equals(days[i])){
							selectWeek.put(R.id.sunday, R.id.sunday);
							sunday.setTextColor(Color.RED);
						}
					}
				}
				// Checks the boxes to match selectWeek. If all seven days were listed, the map
				// already holds seven entries, so the first checkbox listener that fires turns the
				// repeat switch on.
				setCheck();
			}
			starttime.setText(period.getStartTime());
			endtime.setText(period.getEndTime());
		}else{
			// A new period defaults to every day, from 00:00 to 23:59.
			showSwicth(true, true, R.drawable.switch_on, Color.RED);
			starttime.setText("00:00");
			endtime.setText("23:59");
		}	
	}

	/**
	 * 点击全选每周时，将每天选中(true) 或 不选中(false)
	 * 
	 * @param select
	 */
	private void setSelectWeek(boolean select) {
		// Only changes selectWeek; callers must run setColor and setCheck afterwards for the boxes
		// to match, as showSwicth does.
		if (select) {
			selectWeek.put(R.id.monday, R.id.monday);
			selectWeek.put(R.id.tuesday, R.id.tuesday);
			selectWeek.put(R.id.wednesday, R.id.wednesday);
			selectWeek.put(R.id.thursday, R.id.thursday);
			selectWeek.put(R.id.friday, R.id.friday);
			selectWeek.put(R.id.saturday, R.id.saturday);
			selectWeek.put(R.id.sunday, R.id.sunday);
		} else {
			selectWeek.clear();
		}
	}

	/*
	 * 点击事件监听 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mode_repeat_image:
			// Toggles repeat. With changeOther true, every day follows the switch: all selected
			// when it is on and all cleared when it is off.
			if (!week_repeat) {
				showSwicth(true, true, R.drawable.switch_on, Color.RED);
			} else {
				showSwicth(false, true, R.drawable.switch_off, Color.BLACK);
			}
			break;
		case R.id.left_button:
			// Back returns result code 1 without saving.
			setResult(1);
			finish();
			break;
		case R.id.right_button:
			String startTime = starttime.getText().toString();
			String endTime = endtime.getText().toString();
			if("".equals(week)){
				UIHelper.ToastMessage(mContext, getResources().getString(R.string.please_select_week));
			}else if(getResources().getString(R.string.securityalarm_add_period_time).equals(startTime)){
				UIHelper.ToastMessage(mContext, getResources().getString(R.string.please_select_starttime_empty));
			}else if(getResources().getString(R.string.securityalarm_add_period_time).equals(endTime)){
				UIHelper.ToastMessage(mContext, getResources().getString(R.string.please_select_endtime_empty));
			}else{
				JSONObject obj = new JSONObject();
				try {
					obj.put("startTime",startTime);
					obj.put("endTime",endTime);
					// With repeat on, the week is sent as "0". Otherwise spliceWeek builds the
					// list, and an empty list shows a toast and breaks out of the switch before
					// any request is sent or the loading dialog is shown.
					if (week_repeat) {
						obj.put("week","0");
					} else {
						String week = spliceWeek();
						if("".equals(week)){
							UIHelper.ToastMessage(mContext, "请选择日期");
							break;
						}else{
							obj.put("week", week);
						}
					}
					obj.put("timeId",timeid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The home id comes from the current user's home, held by the application object.
				final AppContext appContext = (AppContext) getApplication();
				int homeid = appContext.getUserHome().getHomeId();
				// Shown before the request; it is closed in handler through showResultMessage or
				// in the idle-timeout callback.
				mLoading.show();
				JSONArray array = new JSONArray();
				array.put(obj);
				// Chooses add or update from timeid; both send the same one-object array shape
				// with the same homeid and fortifyid.
				if(timeid == -1){
					addfortifytime(array,homeid,fortifyid);
				}else{
					updatefortifytime(array,homeid,fortifyid);
				}
			}
			break;
		case R.id.time_layout:
			weekSelectDateDialogShow();
			break;
		default:
			break;

		}
	}

	/*
	 * 时间段选择 */
	private void weekSelectDateDialogShow() {
		// Builds a new content view and new wheels on every call and stores them in the wheel
		// fields. judgeTime and isTheDay therefore read the wheels of the dialog currently shown,
		// and must not be called before this method has run.
		LayoutInflater factory = LayoutInflater.from(this);// 提示框
		final View view = factory.inflate(R.layout.securityalarm_date_select_layout, null);
		starthour = (WheelView) view.findViewById(R.id.starthour);
		startmins = (WheelView) view.findViewById(R.id.startmins);
		endhour = (WheelView) view.findViewById(R.id.endhour);
		endmins = (WheelView) view.findViewById(R.id.endmins);
		
		period_name_layout.setTextLable(getResources().getString(R.string.securityalarm_add_period_timing_manage));
		period_name_layout.setVisibility(View.GONE);

		ViewGroup.LayoutParams paramsStartHour = starthour.getLayoutParams();
		// Widths are set in pixels on each wheel's layout params. The hour wheels span 0-23 and
		// the minute wheels 0-59, all formatted with two digits, and only the minute wheels wrap
		// around.
		paramsStartHour.width = 100;
		starthour.setLayoutParams(paramsStartHour);
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(0, 23, "%02d");
		starthour.setAdapter(numericWheelAdapter);
		
		ViewGroup.LayoutParams paramsStartMins = startmins.getLayoutParams();
		paramsStartMins.width = 100;
		startmins.setLayoutParams(paramsStartMins);
		numericWheelAdapter = new NumericWheelAdapter(0, 59, "%02d");
		startmins.setAdapter(numericWheelAdapter);
		startmins.setCyclic(true);

		ViewGroup.LayoutParams paramsEndhour = endhour.getLayoutParams();
		paramsEndhour.width = 100;
		endhour.setLayoutParams(paramsEndhour);
		numericWheelAdapter = new NumericWheelAdapter(0, 23, "%02d");
		endhour.setAdapter(numericWheelAdapter);
		
		ViewGroup.LayoutParams paramsEndmins = endmins.getLayoutParams();
		paramsEndmins.width = 100;
		endmins.setLayoutParams(paramsEndmins);
		numericWheelAdapter = new NumericWheelAdapter(0, 59, "%02d");
		endmins.setAdapter(numericWheelAdapter);
		endmins.setCyclic(true);

		// Each time the dialog opens it builds fresh wheels set to 00:00-23:00, not to the times
		// already shown.
		starthour.setCurrentItem(0);
		startmins.setCurrentItem(0);		
		endhour.setCurrentItem(23);
		endmins.setCurrentItem(0);
	
		// The change listener does nothing; the scroll listener below only flags timeScrolled
		// while any wheel is moving.
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		};

		starthour.addChangingListener(wheelListener);
		startmins.addChangingListener(wheelListener);
		endhour.addChangingListener(wheelListener);
		endmins.addChangingListener(wheelListener);
		
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}
	
			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;
			}
		};
		starthour.addScrollingListener(scrollListener);
		startmins.addScrollingListener(scrollListener);
		endhour.addScrollingListener(scrollListener);
		endmins.addScrollingListener(scrollListener);
	
		Dialog alertDialog = new CustomAlertDialog.Builder(this)
				.setTitle("时间段选择")
				.setIcon(R.drawable.smarthome_app_logo)
				.setView(view)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming validates first: the start must be strictly before the end,
						// then the end must pass isTheDay. On failure only a toast is shown, and
						// the time fields keep their old values.
						boolean time = judgeTime();
						if(!time){
							UIHelper.ToastMessage(PeriodAddActivity.this, getResources().getString(R.string.start_time_can_not_be_less_than_end_time));
						}
						else{
							boolean isDay = isTheDay();
							if(!isDay){
								UIHelper.ToastMessage(PeriodAddActivity.this, getResources().getString(R.string.time_is_day));
							}
							else{
								// Formats each time as HH:MM with zero padding: hour 9 and minute
								// 5 become "09:05", while 14 and 30 become "14:30".
								int sHour = starthour.getCurrentItem();
								int sMin = startmins.getCurrentItem();
								int eHour = endhour.getCurrentItem();
								int eMin = endmins.getCurrentItem();
								if (sHour < 10) {
									if (sMin < 10) {
										starttime.setText("0" + sHour + ":" + "0"+ sMin);
									} else {
										starttime.setText("0" + sHour + ":" + sMin);
									}
								} else {
									if (sMin < 10) {
										starttime.setText(sHour + ":" + "0" + sMin);
									} else {
										starttime.setText(sHour + ":" + sMin);
									}
								}
								
								if (eHour < 10) {
									if (eMin < 10) {
										endtime.setText("0" + eHour + ":" + "0"+ eMin);
									} else {
										endtime.setText("0" + eHour + ":" + eMin);
									}
								} else {
									if (eMin < 10) {
										endtime.setText(eHour + ":" + "0" + eMin);
									} else {
										endtime.setText(eHour + ":" + eMin);
									}
								}
							}
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		alertDialog.show();
	}

	/*
	 * 添加周期定时 */
	private void addfortifytime(JSONArray time,int homeid,int fortifyid){
		// The result is posted to handler rather than touching views here, and the message carries
		// the server's message text as obj.
		SecurityAlarmAction.addFortifyTime(time, homeid, fortifyid, new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					Message msg = handler.obtainMessage();
					if(resp.isSuccess()){
						msg.what = ADDFORTIFYTIME_SUC;
						msg.obj = resp.getMessage();
					}else{
						msg.what = ADDFORTIFYTIME_ERR;
						msg.obj = resp.getMessage();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != mLoading)
							mLoading.dismiss();
						UIHelper.ToastMessage(mContext, R.string.loading_time_out);
					}
				});
			}
		});
	}
	
	/*
	 * 修改周期定时
	 */
	private void updatefortifytime(JSONArray time,int homeid,int fortifyid){
		// Same flow as addfortifytime, but on success it first copies the displayed times, the
		// week string and timeid into period so the handler can return it to the caller.
		SecurityAlarmAction.updateFortifyTime(time, homeid, fortifyid, new AcceptorCallback<SimpleData>() {

			@Override
			public void onResult(SimpleData resp) throws Exception {
				try {
					Message msg = handler.obtainMessage();
					if(resp.isSuccess()){
						String w ;
						// The week string is rebuilt from the current form state in the same way
						// as when saving: "0" when repeating, otherwise the spliced day list.
						if(week_repeat){
							w = "0";
						}else{
							w = spliceWeek();
						}
						msg.what = UPDATEFORTIFYTIME_SUC;
						msg.obj = resp.getMessage();
						period.setStartTime(starttime.getText().toString());
						period.setEndTime(endtime.getText().toString());
						period.setWeek(w);
						period.setId(timeid);
					}else{
						msg.what = UPDATEFORTIFYTIME_ERR;
						msg.obj = resp.getMessage();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != mLoading)
							mLoading.dismiss();
						UIHelper.ToastMessage(mContext, R.string.loading_time_out);
					}
				});
			}
		});
	}
	
	/*
	 * 判断时间段 */
	private boolean judgeTime(){
		// Compares seconds since midnight: 08:30 gives 30600 and 17:00 gives 61200, so that range
		// is valid, while equal times or an end before the start return false.
		int sHours = starthour.getCurrentItem();
		int sMins = startmins.getCurrentItem();
		int eHours = endhour.getCurrentItem();
		int eMins = endmins.getCurrentItem();
		int sTime = sHours * 60 * 60 + sMins * 60;
		int eTime = eHours * 60 * 60 + eMins * 60;
		if(sTime < eTime){
			return true;
		}
		return false;
	}
	
	/*
	 * 结束时间不能超过24:00 */
	private boolean isTheDay(){
		// Returns false only for an hour of 24 with minutes above zero; any other end time passes.
		int eHours = endhour.getCurrentItem();
		int eMins = endmins.getCurrentItem();
		if(eHours == 24 && eMins > 0){
			return false;
		}
		return true;
	}
	
	/*
	 * 拼接周几的字符串 
	 * 如：1,3,4,5*/
	private String spliceWeek() {
		// Maps the selected checkbox ids to day numbers, sorts them and joins them with commas.
		// Friday, Monday and Wednesday selected give [5,1,3], sorted to [1,3,5], built as ",1,3,5"
		// and returned as "1,3,5" once the leading comma is dropped. No selection returns an empty
		// string.
		StringBuffer sbf = new StringBuffer();
		Set<Integer> dayIds = selectWeek.keySet();
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (!dayIds.isEmpty()) {
			for (Integer id : dayIds) {
				switch (id) {
				case R.id.monday:
					list.add(1);
					break;
				case R.id.tuesday:
					list.add(2);
					break;
				case R.id.wednesday:
					list.add(3);
					break;
				case R.id.thursday:
					list.add(4);
					break;
				case R.id.friday:
					list.add(5);
					break;
				case R.id.saturday:
					list.add(6);
					break;
				case R.id.sunday:
					list.add(7);
					break;
				default:
					break;
				}
			}
			// Sorting is needed because the HashMap key order is not the day order.
			Collections.sort(list);
			for(int week : list){
				sbf.append(","+week);
			}
		}
		return !"".equals(sbf.toString()) ? sbf.toString().substring(1):sbf.toString();
	}
	
	// Closes the loading dialog and shows msg.obj as a toast; obj must be a String, as the
	// callbacks set it.
	private void showResultMessage(Message msg){
		mLoading.dismiss();
		UIHelper.ToastMessage(mContext, (String) msg.obj);
	}
	
	/*
	 *	设置星期文字颜色为 color */
	private void setColor(int color){
		// Used by showSwicth to recolour every day at once; otherwise each day's colour comes from
		// the checkbox listener.
		sunday.setTextColor(color);
		monday.setTextColor(color);
		tuesday.setTextColor(color);
		wednesday.setTextColor(color);
		thursday.setTextColor(color);
		friday.setTextColor(color);
		saturday.setTextColor(color);
	}
	
	/*
	 *	每天的勾选状态跟随 selectWeek */
	private void setCheck(){
		// Each setChecked that changes a box fires CheckboxOncheckListener, which recolours that
		// box and may flip the repeat switch.
		sunday.setChecked(selectWeek.containsKey(R.id.sunday));
		monday.setChecked(selectWeek.containsKey(R.id.monday));
		tuesday.setChecked(selectWeek.containsKey(R.id.tuesday));
		wednesday.setChecked(selectWeek.containsKey(R.id.wednesday));
		thursday.setChecked(selectWeek.containsKey(R.id.thursday));
		friday.setChecked(selectWeek.containsKey(R.id.friday));
		saturday.setChecked(selectWeek.containsKey(R.id.saturday));
	}
	
	/*
	 * 切换周期重复开关--repeatOn 
	 * changeOther 为 true 时同时更新每天的选中状态和颜色 */
	private void showSwicth(boolean repeatOn,boolean changeOther,int drawable,int color){
		// week_repeat is set before setCheck runs, so when repeat is turned off, the unchecking
		// listeners already see it as false and do not call back into this method.
		week_repeat = repeatOn;
		mode_repeat_image.setImageDrawable(getResources().getDrawable(drawable));
		// With changeOther true, every day is selected or cleared, recoloured and (un)checked together.
		if(changeOther){
			setSelectWeek(repeatOn);
			setColor(color);
			setCheck();
		}
	}
	
	// Runs on the thread that created the activity. Because dispatchMessage is overridden, every
	// message is handled here directly: each case dismisses the loading dialog, shows the message
	// and finishes the activity.
	private Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case ADDFORTIFYTIME_SUC:
				showResultMessage(msg);
				// A successful add returns result code 0 with no data; the error cases finish
				// without setting a result explicitly.
				setResult(0);
				finish();
				break;
			case ADDFORTIFYTIME_ERR:
				showResultMessage(msg);
				finish();
				break;
			case UPDATEFORTIFYTIME_SUC:
				// A successful update returns the modified period as the "period" extra with
				// result code 0.
				Intent intent = new Intent();
				intent.putExtra("period",period);
				showResultMessage(msg);
				setResult(0, intent);
				finish();
				break;
			case UPDATEFORTIFYTIME_ERR:
				showResultMessage(msg);
				finish();
				break;	
			}
		}
	};
	
}
