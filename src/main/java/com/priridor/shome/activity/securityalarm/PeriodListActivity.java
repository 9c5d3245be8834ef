/*
 * Shows a fixed list of two sample alarm periods under a row for adding timed periods, with back
 * and finish buttons in the title bar. onCreate sets up the views and listeners, fills the list,
 * and only then builds the adapter over it.
 */
package com.priridor.shome.activity.securityalarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.adapter.securityalarm.PeriodListAdapter;
import com.priridor.shome.entity.Period;
import com.priridor.shome.utils.MyCallBack;
import com.priridor.shome.widget.FormTitleLayout;
import com.priridor.smarthome.R;

import java.util.ArrayList;

public class PeriodListActivity extends FrameTitleActivity implements
		View.OnClickListener{
	private FormTitleLayout period_name_layout;
	private ListView period_list;
	private PeriodListAdapter adapter;// 列表
	/**
	 * Filled by addData before the adapter is created, and the adapter is handed this same list.
	 */
	private ArrayList<Period> periods = new ArrayList<Period>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMyContentView(R.layout.securityalarm_period_list_layout);
		initView();
		addEvent();
		addData();
		// The sample periods are only shown, so a delete tap does nothing.
		adapter = new PeriodListAdapter(this, periods, new MyCallBack() {
			public void execution(Object... obj) {}
		});
		period_list.setAdapter(adapter);
	}

	private void initView() {
		period_list = (ListView) findViewById(R.id.period_list);
		period_name_layout = (FormTitleLayout) findViewById(R.id.period_name_layout);
		period_name_layout.setTextLable(getResources().getString(
				R.string.securityalarm_add_period_timing_manage));
		period_name_layout.setArrowImageSrcByResId(R.drawable.add_pressed);
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.finish);
	}

	private void addEvent() {
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);
		period_name_layout.setOnClickListener(this);
	}

	private void addData() {
		// Adds two entries, with ids 0 and 1, that both run from 00:00 to 18:00.
		for (int i = 0; i < 2; i++) {
			Period p = new Period();
			p.setId(i);
			p.setStartTime("00:00");
			p.setEndTime("18:00");
			// The days are kept as one string of three weekday characters separated by tabs.
			p.setWeek("一\t二\t四");
			periods.add(p);
		}
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		// The finish button opens ModeExaMineActivity instead of closing this screen.
		case R.id.right_button:
			startActivity(new Intent(mContext,ModeExaMineActivity.class));
			break;
		// Tapping the add-period row closes this screen, just like the back button.
		case R.id.period_name_layout:
			finish();
			break;
		default:
			break;
		}
	}

}
