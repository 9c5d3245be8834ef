/*
 * Lists sensor and door devices with checkboxes for a custom mode. checkBoxStatus remembers each
 * row's checked state by index, so a freshly inflated row keeps the user's choice. senIndex and
 * doorIndex collect the pre-checked sensors and doors, keyed by row index with the device id as
 * value. Checkbox changes go to callBack with the row index and 0 for checked or 1 for unchecked.
 * The two index maps are read and replaced through the getters and setters.
 */
package com.priridor.shome.adapter.securityalarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priridor.shome.entity.SensorDoor;
import com.priridor.shome.utils.MyCallBack;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 自定义模式下关联设备列表适配器
 * 
 */
@SuppressLint("UseSparseArrays")
public class CustomModeDeviceListAdapter extends BaseAdapter {

	private LayoutInflater mlayout;
	private ArrayList<SensorDoor> arrayDeviceList;
	private MyCallBack callBack;// 回调方法，选中的设备
	private HashMap<Integer, Integer> senIndex = new HashMap<Integer, Integer>();// 传感器下标&ID
	private HashMap<Integer, Integer> doorIndex = new HashMap<Integer, Integer>();// 门下标&ID
	/**
	 * A row with no entry has no status yet and shows the entity's pitchon value.
	 */
	private HashMap<Integer, Boolean> checkBoxStatus = new HashMap<Integer, Boolean>();// checkBox状态
	
	public CustomModeDeviceListAdapter(Context mcontext,
			ArrayList<SensorDoor> arrayDeviceList, MyCallBack callBack) {
		this.arrayDeviceList = arrayDeviceList;
		this.mlayout = LayoutInflater.from(mcontext);
		this.callBack = callBack;
	}

	@Override
	public int getCount() {
		return arrayDeviceList == null ? 0 : arrayDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the SensorDoor.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored. setChecked(pitchon) runs
		// before the listener is attached, so that call never reaches callBack.
		View view = mlayout.inflate(R.layout.device_list_item, null);
		TextView deviceName = (TextView) view.findViewById(R.id.device_name);
		CheckBox deviceChe = (CheckBox) view.findViewById(R.id.device_checkbox);

		// 列表
		if (arrayDeviceList != null && arrayDeviceList.size() > 0) {
			SensorDoor sd = arrayDeviceList.get(position);
			deviceName.setText(sd.getName());

			boolean pitchon = sd.getPitchon();
			deviceChe.setChecked(pitchon);
			int type = sd.getType();

			// Pre-checked sensors (type 1) go into senIndex and doors (type 2) into doorIndex on
			// the row's first bind, while it has no recorded status: a later bind keeps the user's
			// choice. Both are keyed by row index, with the device id as the value. Other types only
			// get a checkbox status. Entries are only ever added here.
			if (pitchon && checkBoxStatus.get(position) == null) {
				if (type == 1) {
					senIndex.put(Integer.valueOf(position), sd.getId());
				} else if (type == 2) {
					doorIndex.put(Integer.valueOf(position), sd.getId());
				}
				checkBoxStatus.put(Integer.valueOf(position), pitchon);
			}
		}
		deviceChe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					callBack.execution(position, 0);
					checkBoxStatus.put(Integer.valueOf(position), true);
				} else {
					callBack.execution(position, 1);
					checkBoxStatus.put(Integer.valueOf(position), false);
				}
			}
		});
		// When the stored state differs from pitchon, this call fires the listener, so callBack
		// hears the row's state again on rebind. For example, with pitchon true and stored false
		// it reports (position, 1).
		if (checkBoxStatus.get(position) != null) {
			deviceChe.setChecked(checkBoxStatus.get(position));
		}
		return view;
	}

	public HashMap<Integer, Integer> getSenIndex() {
		return senIndex;
	}

	public HashMap<Integer, Integer> getDoorIndex() {
		return doorIndex;
	}

	/**
	 * Replaces the map object, and later first binds add their entries to the new map.
	 */
	public void setSenIndex(HashMap<Integer, Integer> senIndex) {
		this.senIndex = senIndex;
	}

	public void setDoorIndex(HashMap<Integer, Integer> doorIndex) {
		this.doorIndex = doorIndex;
	}

}
