/*
 * Shows the guide pages and closes them, deciding from a stored first-run flag what the buttons
 * do. On first run, Skip is visible and both buttons open MainActivity and clear the flag. On
 * later runs, Skip is hidden and the begin button only closes this screen.
 */
package com.priridor.shome.activity.start;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.core.ActivitySupport;
import com.priridor.shome.core.AppConfig;
import com.priridor.shome.widget.ScrollLayout;
import com.priridor.smarthome.R;

/**
 * 
 * @description: 引导界面
 */
public class GetStartedActivity extends ActivitySupport {
	
	private ScrollLayout rootView;
	private Button mSkip;
	private Button mBeginTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rootView = (ScrollLayout) mInflater.inflate(R.layout.getstarted, null);
		setContentView(rootView);
		
		initView();
	}
	
	private void initView() {
		SharedPreferences mSpfs = AppConfig.getSharedPreferences(mContext);
		// The flag defaults to true, so with nothing stored the guide behaves as a first run. It
		// is read once and captured by both listeners.
		final boolean isInit = mSpfs.getBoolean(AppConfig.APP_FISRT_RUN, true);
		
		mSkip = (Button) rootView.findViewById(R.id.start_skip);
		mSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startMain();
				finishInitilize(isInit);
			}
		});
		mSkip.setVisibility(isInit ? View.VISIBLE : View.GONE);
		mBeginTo = (Button) rootView.findViewById(R.id.start_begin);
		mBeginTo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isInit) {
					startMain();
				}
				finishInitilize(isInit);
			}
		});
	}
	
	private void finishInitilize(boolean isInit) {
		// 结束引导页面
		if(isInit) {
			SharedPreferences mSpfs = AppConfig.getSharedPreferences(mContext);
			SharedPreferences.Editor mEditor = mSpfs.edit().putBoolean(AppConfig.APP_FISRT_RUN, false);
			// commit writes the cleared flag synchronously before finish, so the next launch
			// already sees the stored false.
			mEditor.commit();
		}
		finish();
	}
	
	/**
	 * 
	 * @description: 启动主页面
	 * @return void
	 */
	private void startMain() {
		Intent main = new Intent(mContext, MainActivity.class);
		startActivity(main);
	}
}
