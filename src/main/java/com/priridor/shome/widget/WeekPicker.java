/*
 * A row of seven day-of-week checkboxes that maps days to the numbers 1 (Monday) through 7
 * (Sunday). setSelection checks boxes from such numbers and getSelection reads them back in
 * ascending order. One shared listener recolours each box as its checked state changes, including
 * changes made through setSelection.
 */
package com.priridor.shome.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.priridor.smarthome.R;

import java.util.ArrayList;

public class WeekPicker extends LinearLayout {
	private CheckBox mMonday;
	private CheckBox mTuesday;
	private CheckBox mWednesday;
	private CheckBox mThursday;
	private CheckBox mFriday;
	private CheckBox mSaturday;
	private CheckBox mSunday;

	private LinearLayout rootView;

	/**
	 * Shared by all seven boxes: checked boxes turn red and unchecked boxes turn black. A box's
	 * colour from XML stays until its state first changes.
	 */
	private CompoundButton.OnCheckedChangeListener mPickerCheckedChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			buttonView.setTextColor(isChecked ? Color.RED : Color.BLACK);

		}
	};

	/**
	 * Only the XML constructor exists, so the view is meant to be declared in a layout.
	 */
	public WeekPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		// With attachToRoot true, inflate returns this view itself, so the LinearLayout cast holds
		// and the lookups search this view's new children.
		rootView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.week_picker, this, true);
		mMonday = (CheckBox)rootView.findViewById(R.id.week_picker_monday);
		mTuesday = (CheckBox)rootView.findViewById(R.id.week_picker_tuesday);
		mWednesday = (CheckBox)rootView.findViewById(R.id.week_picker_wednesday);
		mThursday = (CheckBox)rootView.findViewById(R.id.week_picker_thursday);
		mFriday = (CheckBox)rootView.findViewById(R.id.week_picker_friday);
		mSaturday = (CheckBox)rootView.findViewById(R.id.week_picker_saturday);
		mSunday = (CheckBox)rootView.findViewById(R.id.week_picker_sunday);

		mMonday.setOnCheckedChangeListener(mPickerCheckedChange);
		mTuesday.setOnCheckedChangeListener(mPickerCheckedChange);
		mWednesday.setOnCheckedChangeListener(mPickerCheckedChange);
		mThursday.setOnCheckedChangeListener(mPickerCheckedChange);
		mFriday.setOnCheckedChangeListener(mPickerCheckedChange);
		mSaturday.setOnCheckedChangeListener(mPickerCheckedChange);
		mSunday.setOnCheckedChangeListener(mPickerCheckedChange);

	}

	/**
	 * Get selected items, if no item selected, will return an integer array
	 * with 0 element.
	 * 
	 * @return Week picker selection.
	 */
	public Integer[] getSelection() {
		// Days are tested Monday to Sunday, so the result is ascending. For example, Friday and
		// Monday checked gives [1, 5], and no box checked gives an empty array.
		ArrayList<Integer> selected = new ArrayList<Integer>();
		if (mMonday.isChecked()) {
			selected.add(1);
		}
		if (mTuesday.isChecked()) {
			selected.add(2);
		}
		if (mWednesday.isChecked()) {
			selected.add(3);
		}
		if (mThursday.isChecked()) {
			selected.add(4);
		}
		if (mFriday.isChecked()) {
			selected.add(5);
		}
		if (mSaturday.isChecked()) {
			selected.add(6);
		}
		if (mSunday.isChecked()) {
			selected.add(7);
		}

		return selected.toArray(new Integer[selected.size()]);
	}
	/**
	 * Set week picker selections.
	 * 
	 * @param selectedItems The items array to set.
	 */
	public void setSelection(int[] selectedItems){
		// Only checks boxes and never unchecks them, so earlier checks remain. Values outside 1 to
		// 7 are ignored and duplicates are harmless. For example, [5, 1] checks Friday and Monday,
		// and getSelection then returns [1, 5].
		for(int i = 0; i < selectedItems.length; i ++){
			int item = selectedItems[i];
			if(item == 1){
				mMonday.setChecked(true);
			}else if(item == 2){
				mTuesday.setChecked(true);
			}else if(item == 3){
				mWednesday.setChecked(true);
			}else if(item == 4){
				mThursday.setChecked(true);
			}else if(item == 5){
				mFriday.setChecked(true);
			}else if(item == 6){
				mSaturday.setChecked(true);
			}else if(item == 7){
				mSunday.setChecked(true);
			}
		}
	}
}
