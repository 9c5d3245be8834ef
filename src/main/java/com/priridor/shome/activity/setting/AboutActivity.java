/*
 * Shows the about screen inside the shared titled frame and routes its taps. Back closes the
 * screen. The phone label asks for confirmation and then dials the number it displays. The title's
 * right button and the get-started button both open GetStartedActivity. onCreate must inflate
 * rootView before initView runs, because every view lookup goes through it.
 */
package com.priridor.shome.activity.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.activity.start.GetStartedActivity;
import com.priridor.shome.utils.UIHelper;
import com.priridor.smarthome.R;

public class AboutActivity extends FrameTitleActivity implements View.OnClickListener {
	private Button mGetStarted;
	private TextView mPhone;
	private View rootView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = mInflater.inflate(R.layout.system_setting_about, null);
		setMyContentView(rootView);
		initView();
	}
	
	/**
	 * The activity itself listens to all four clickable views, so onClick tells them apart by view
	 * id.
	 */
	private void initView() {
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.description);
		titleView.setRightButtonSettingVisable(View.GONE);
		titleView.setTitleString(R.string.system_setting_about_title);
		
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);
		
		mPhone = (TextView) rootView.findViewById(R.id.system_setting_about_phone);
		mPhone.setOnClickListener(this);
		
		mGetStarted = (Button)rootView.findViewById(R.id.system_setting_about_getstarted);
		mGetStarted.setOnClickListener(this);
	}
	
	/**
	 * The number is read from the label's text only when the confirmation is accepted, so whatever
	 * that view holds at that moment is what gets called.
	 */
	private void callCustomerPhone() {
		UIHelper.buildSimpleAlertDialog(mContext, 
				getString(R.string.system_setting_about_call_phone_msg), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_CALL ,Uri.parse("tel:"+mPhone.getText().toString()));
						startActivity(intent);
					}
				}).show();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			startActivity(new Intent(mContext, GetStartedActivity.class));
			break;
		case R.id.system_setting_about_phone:
			callCustomerPhone();
			break;
		case R.id.system_setting_about_getstarted:
			startActivity(new Intent(mContext, GetStartedActivity.class));
			break;
		default:
			break;
		}
	}
}
