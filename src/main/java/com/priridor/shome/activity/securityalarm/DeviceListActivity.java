/*
 * Shows a screen with back and finish buttons in its title bar. onCreate sets the layout, initView
 * finds and hides the device label row and names the buttons, and addEvent sends both button taps
 * to onClick, where only the back button closes the screen.
 */
package com.priridor.shome.activity.securityalarm;

import android.os.Bundle;
import android.view.View;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.widget.FormTitleLayout;
import com.priridor.smarthome.R;

/**
 * 列表形式显示设备名
 * @ClassName DeviceListActivity
 */
public class DeviceListActivity extends FrameTitleActivity implements View.OnClickListener {

	private FormTitleLayout device_name_layout;
	
	/**
	 * Called when the activity is first created.
	 * @param savedInstanceState
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMyContentView(R.layout.securityalarm_device_list_layout);
		// initView must come after setMyContentView, since findViewById only finds views in the
		// layout already set.
		initView();
		addEvent();
	}

	/**
	 * @Description 初始化视图
	 */
	private void initView() {
		device_name_layout = (FormTitleLayout) findViewById(R.id.device_name_layout);
		
		//设备标签
		device_name_layout.setTextLable(getResources().getString(R.string.securityalarm_device));
		
		//设置不需要
		device_name_layout.setVisibility(View.GONE);
		
		//标题
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.finish);
	}
	
	/**
	 * @Description 添加事件
	 */
	private void addEvent(){
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);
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
			// Any other id, including the right button's, lands here and is ignored.
			default:
				break;
		}
	}

	
}
