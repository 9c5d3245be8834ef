/*
 * Shows a list of devices as rows that display each device's name only. The list is kept by
 * reference, not copied, so the caller changes it in place and then calls notifyDataSetChanged.
 */
package com.priridor.shome.adapter.securityalarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priridor.shome.entity.Device;
import com.priridor.smarthome.R;

import java.util.ArrayList;

/**
 * 查看模式时的设备名称列表适配器（只显示名称）
 */
public class DeviceNameListAdapter extends BaseAdapter {

	private LayoutInflater mlayout;
	private ArrayList<Device> arrayDeviceList;

	public DeviceNameListAdapter(Context mcontext, ArrayList<Device> arrayDeviceList) {
		this.arrayDeviceList = arrayDeviceList;
		this.mlayout = LayoutInflater.from(mcontext);
	}

	@Override
	public int getCount() {
		// A null list shows as empty instead of failing.
		return arrayDeviceList == null ? 0 : arrayDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its text is reset; new rows are inflated without a
		// parent.
		if (convertView == null) {
			convertView = mlayout.inflate(R.layout.securityalarm_device_name_list_item, null);
		}
		TextView deviceName = (TextView) convertView.findViewById(R.id.device_name);
		deviceName.setText(arrayDeviceList.get(position).getName());
		return convertView;
	}
}
