/*
 * Lists alarm periods as a start-end time, the repeat days and a delete button. getView reuses
 * rows through a holder tag. It shows the week field as a fixed label for "0" or as Chinese
 * weekday names from spliceWeek. Each bind gets a fresh delete listener carrying the current
 * position, which it reports to callBack with code 2.
 */
package com.priridor.shome.adapter.securityalarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.priridor.shome.entity.Period;
import com.priridor.shome.utils.MyCallBack;
import com.priridor.smarthome.R;

import java.util.ArrayList;

public class PeriodListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mlayout;
	private ArrayList<Period> arrayPeriodList; 

	private MyCallBack callBack;// 回调方法，删除时段

	public PeriodListAdapter(Context mContext,
			ArrayList<Period> arrayPeriodList, MyCallBack callBack) {
		this.mContext = mContext;
		this.arrayPeriodList = arrayPeriodList;
		this.callBack = callBack;
		this.mlayout = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return arrayPeriodList == null ? 0 : arrayPeriodList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the Period.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DeviceHolder holder;
		if (convertView == null) {
			holder = new DeviceHolder();

			convertView = mlayout.inflate(
					R.layout.securityalarm_period_list_item, null);

			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.week =  (TextView) convertView.findViewById(R.id.week);
			holder.period_delete_btn = (Button) convertView
					.findViewById(R.id.period_delete_btn);

			convertView.setTag(holder);
		} else {
			holder = (DeviceHolder) convertView.getTag();
		}

		if (arrayPeriodList != null && arrayPeriodList.size() > 0) {
			Period pd = arrayPeriodList.get(position);

			// For example, a start of 08:00 and an end of 18:00 show as "08:00-18:00".
			holder.time.setText(pd.getStartTime() + "-" + pd.getEndTime());

			String week = pd.getWeek();
			// A week value of "0" shows the repeat label resource instead of day names.
			if("0".equals(week)){
				week = mContext.getResources().getString(R.string.securityalarm_add_mode_repeat_lable);
			}else{
				week = spliceWeek(week);
			}
			holder.week.setText(week);
		}
		// A new listener is set on every bind so that a recycled button reports the row it now
		// shows, not the row it was created for.
		holder.period_delete_btn.setOnClickListener(new MyOnclickLisenler(
				position));
		return convertView;
	}

	// 拼接星期中文显示
	private String spliceWeek(String week) {
		// week is a comma-separated list of the digits 1 to 7, and each becomes two spaces plus a
		// weekday character, so "1,3,7" gives "  一  三  日". Other tokens are dropped, and an empty
		// string yields an empty result.
		String[] weeks = week.split(",");
		StringBuffer sbf = new StringBuffer();

		if (weeks.length > 0) {
			for (int i = 0; i < weeks.length; i++) {
				if ("1".equals(weeks[i])) {
					sbf.append("  一");
				} else if ("2".equals(weeks[i])) {
					sbf.append("  二");
				} else if ("3".equals(weeks[i])) {
					sbf.append("  三");
				} else if ("4".equals(weeks[i])) {
					sbf.append("  四");
				} else if ("5".equals(weeks[i])) {
					sbf.append("  五");
				} else if ("6".equals(weeks[i])) {
					sbf.append("  六");
				} else if ("7".equals(weeks[i])) {
					sbf.append("  日");
				}
			}
		}
		return sbf.toString();
	}

	private class DeviceHolder {
		private TextView time;
		private TextView week;
		private Button period_delete_btn;
	}

	private class MyOnclickLisenler implements View.OnClickListener {
		private int position;

		private MyOnclickLisenler(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Code 2 with the row index asks the callback to delete that period.
			callBack.execution(position, 2);
		}
	}

}
