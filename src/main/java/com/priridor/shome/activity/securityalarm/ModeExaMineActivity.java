package com.priridor.shome.activity.securityalarm;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.adapter.securityalarm.DeviceNameListAdapter;
import com.priridor.shome.adapter.securityalarm.PeriodListAdapter;
import com.priridor.shome.entity.Device;
import com.priridor.shome.entity.Period;
import com.priridor.shome.utils.MyCallBack;
import com.priridor.shome.widget.FormTitleLayout;
import com.priridor.smarthome.R;

import java.util.ArrayList;

/**
 * 模式:查看
 * @ClassName ModeExaMineActivity
 */
public class ModeExaMineActivity extends FrameTitleActivity implements View.OnClickListener {

	private FormTitleLayout mode_name_layout,device_name_layout,timing_period_layout;
	private ListView device_list,timing_period_list;
	private PeriodListAdapter adapter;
	private DeviceNameListAdapter deviceAdapter;
	private ArrayList<Period> periods = new ArrayList<Period>();
	private ArrayList<Device> devices = new ArrayList<Device>();
	
	/**
	 * Called when the activity is first created.
	 * @param savedInstanceState
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set first because initView looks up its views by id.
		setMyContentView(R.layout.securityalarm_examine_mode_layout);
		initView();
		addEvent();
		// addData fills devices before the device adapter is built from it, so the sample devices
		// are in place when the list is first drawn.
		addData();
		deviceAdapter = new DeviceNameListAdapter(this,devices);
		device_list.setAdapter(deviceAdapter);
		// The screen only shows the periods, so a delete tap does nothing.
		adapter = new PeriodListAdapter(this,periods,new MyCallBack() {
			public void execution(Object... obj) {}
		});
		timing_period_list.setAdapter(adapter);
	}

	/**
	 * @Description 初始化视图
	 */
	private void initView() {
		mode_name_layout = (FormTitleLayout) findViewById(R.id.mode_name_layout);
		device_name_layout = (FormTitleLayout) findViewById(R.id.device_name_layout);
		timing_period_layout = (FormTitleLayout) findViewById(R.id.timing_period_layout);
		
		device_list = (ListView) findViewById(R.id.device_list);
		timing_period_list = (ListView) findViewById(R.id.timing_period_list);
		
		//模式标签
		mode_name_layout.setTextLable(getResources().getString(R.string.name));
		
		//设备标签
		device_name_layout.setTextLable(getResources().getString(R.string.securityalarm_device));
		
		//定时时间段标签
		timing_period_layout.setTextLable(getResources().getString(R.string.securityalarm_timing_period));
		
		//标题
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.finish);
		
	}
	
	/**
	 * @Description 添加事件
	 */
	private void addEvent(){
		// Both title buttons share onClick; back and finish each just close the activity.
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);
	}
	
	/**
	 * test
	 * @Description 模拟数据
	 */
	private void addData(){
		// Builds two sample periods with ids 0 and 1, each running 00:00 to 18:00 on the same
		// tab-separated day names.
		for (int i = 0; i < 2; i++) {
			Period period = new Period();
			period.setId(i);
			period.setStartTime("00:00");
			period.setEndTime("18:00");
			period.setWeek("一\t二\t四");
			periods.add(period);
		}
		
		// Builds two sample devices with ids 0 and 1, named "设备0" and "设备1".
		for (int i = 0; i < 2; i++) {
			Device device = new Device();
			device.setId(i);
			device.setName("设备" + i);	
			devices.add(device);
		}
	}

	/**
	 * 点击事件
	 * @param v  被点击的视图
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.left_button://返回
				finish();
				break;
			case R.id.right_button://完成
				finish();
				break;
			default:
				break;
		}
	}

	
}
