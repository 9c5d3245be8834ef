/*
 * Lists custom modes as rows of separate RadioButtons, not in a RadioGroup, and keeps one of them
 * checked by hand. getView inflates a new row on each call, gives the radio button the row index
 * as its view id, and checks it when the mode is enabled. The change listener unchecks the
 * previously checked button, found by that id through the activity, and reports the selection
 * through callBack. The state flag lets getView restore a check without firing the callback.
 */
package com.priridor.shome.adapter.securityalarm;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priridor.shome.entity.CustomMode;
import com.priridor.shome.utils.MyCallBack;
import com.priridor.smarthome.R;

import java.util.ArrayList;

/**
 * 选择模式适配器
 */
public class CustomModeAdapter extends BaseAdapter {

	private ArrayList<CustomMode> modeList;
	private LayoutInflater mLayout;
	private Activity activity;
	private MyCallBack callBack;
	/**
	 * -1 means no row is checked; otherwise it holds a row index, which is also that row's radio
	 * button id.
	 */
	private int checkedPosition = -1;
	private int state = 0;

	public CustomModeAdapter(Context mContext, ArrayList<CustomMode> modeList,
			Activity activity, MyCallBack callBack) {
		this.modeList = modeList;
		this.mLayout = LayoutInflater.from(mContext);
		this.activity = activity;
		this.callBack = callBack;
	}

	@Override
	public int getCount() {
		return modeList == null ? 0 : modeList.size();
	}

	/**
	 * Returns the position itself, not the CustomMode.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = mLayout.inflate(R.layout.custem_mode_list_item, null);
		TextView modeName = (TextView) view.findViewById(R.id.mode_name);
		RadioButton modeRadio = (RadioButton) view.findViewById(R.id.mode_radio);

		if (modeList != null) {
			CustomMode cm = modeList.get(position);
			// The id is set to the row index so the previously checked button can be found later
			// with activity.findViewById(checkedPosition).
			modeRadio.setId(position);
			modeName.setText(cm.getModeName());

			int enable = cm.getEnable();
			// An enabled mode (1) becomes the checked row before the listener is attached, so no
			// callback fires; if several modes are enabled, the last one bound wins.
			if (enable == 1) {
				checkedPosition = position;
				modeRadio.setChecked(true);
			}
		}
		modeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					if (state == 0) {
						callBack.execution(position);
					}

					// rb is null when no view with that id is currently attached, and then the
					// uncheck is skipped.
					if (checkedPosition != -1) {
						RadioButton rb = (RadioButton) activity
								.findViewById(checkedPosition);
						if (rb != null) {
							rb.setChecked(false);
						}
					}
					// Records this button's id, which equals its row index, so the next check can
					// find it and uncheck it.
					checkedPosition = buttonView.getId();
				}
			}
		});

		// 恢复选中状态，state为-1时不触发回调
		if (position == checkedPosition) {
			state = -1;
			modeRadio.setChecked(true);
			state = 0;
		}
		return view;
	}

	public void setCheckedPosition(int checkedPosition) {
		this.checkedPosition = checkedPosition;
	}

}
