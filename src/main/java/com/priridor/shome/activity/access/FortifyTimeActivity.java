/*
 * Lets the user edit a set of weekdays and a start/end time window, then returns them to the
 * caller. onCreate wraps the layout in the title frame, initView binds the title bar and labels,
 * and initData fills them from intent extras or defaults. Tapping either time label opens a dialog
 * with four wheels that are preset from the labels. Its OK button accepts only a start no later
 * than the end and updates startTime, endTime and the labels. The right title button returns the
 * weeks and both time strings with RESULT_OK.
 */
package com.priridor.shome.activity.access;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.WeekPicker;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.shome.widget.wheel.NumericWheelAdapter;
import com.priridor.shome.widget.wheel.WheelView;
import com.priridor.smarthome.R;

public class FortifyTimeActivity extends FrameTitleActivity implements
		View.OnClickListener {

	/**
	 * These keys name the extras both for reading input in initData and for writing the result in
	 * onClick.
	 */
	public static final String WEEK_KEY = "week";

	public static final String START_TIME_KEY = "startTime";

	public static final String END_TIME_KEY = "endTime";

	private View rootView;

	private WeekPicker mWeekPicker;

	private TextView mStartTime;

	private TextView mEndTime;

	/**
	 * Kept as an "HH:mm" string; these two fields, not the labels, are what the result intent
	 * returns.
	 */
	private String startTime;

	private String endTime;

	private View mTimeView;

	/**
	 * The four wheels are looked up again from a newly inflated layout each time the dialog opens.
	 */
	private WheelView mStartHour;

	private WheelView mStartMins;

	private WheelView mEndHour;

	private WheelView mEndMins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.fortify_time, null);
		setMyContentView(rootView);
		initView();
		initData();
	}

	private void initView() {

		titleView.setTitleString(R.string.fortify_time_title);

		titleView.setLeftButtonOnClickListener(this);

		titleView.setRightButtonOnClickListener(this);

		titleView.setLeftButtonString(R.string.back);

		titleView.setRightButtonString(R.string.finish);

		mWeekPicker = (WeekPicker) rootView
				.findViewById(R.id.fortify_time_week_picker);

		mStartTime = (TextView) rootView
				.findViewById(R.id.fortify_time_start_time);

		mEndTime = (TextView) rootView.findViewById(R.id.fortify_time_end_time);

		mStartTime.setOnClickListener(this);

		mEndTime.setOnClickListener(this);

	}

	private void initData() {
		int[] week = getIntent().getIntArrayExtra(WEEK_KEY);
		startTime = getIntent().getStringExtra(START_TIME_KEY);
		endTime = getIntent().getStringExtra(END_TIME_KEY);
		// One missing value resets both times, giving the full-day window 00:00 to 23:59.
		if (ValidatorUtils.isEmpty(startTime)
				|| ValidatorUtils.isEmpty(endTime)) {
			startTime = "00:00";
			endTime = "23:59";
		}
		if (ValidatorUtils.isEmpty(week)) {
			// No weekdays given means all seven days, numbered 1 through 7.
			week = new int[] { 1, 2, 3, 4, 5, 6, 7 };

		}
		mStartTime.setText(startTime);
		mEndTime.setText(endTime);
		mWeekPicker.setSelection(week);
	}

	/**
	 * Hour wheels span 0 to 23 and minute wheels 0 to 59, and each adapter starts at 0, so the
	 * index equals the value: 07:30 selects index 7 on the hour wheel and 30 on the minute wheel.
	 * Only the minute wheels wrap around.
	 */
	private void buildWheelSelector(int sHour, int sMins, int eHour, int eMins) {
		ViewGroup.LayoutParams params = mStartHour.getLayoutParams();

		// LayoutParams width is in pixels, so each wheel is 100 px wide whatever the screen
		// density.
		params.width = 100;
		mStartHour.setLayoutParams(params);
		mStartHour.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));

		params = mStartMins.getLayoutParams();
		params.width = 100;
		mStartMins.setLayoutParams(params);
		mStartMins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mStartMins.setCyclic(true);

		params = mEndHour.getLayoutParams();
		params.width = 100;
		mEndHour.setLayoutParams(params);
		mEndHour.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));

		params = mEndMins.getLayoutParams();
		params.width = 100;
		mEndMins.setLayoutParams(params);
		mEndMins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mEndMins.setCyclic(true);

		mStartHour.setCurrentItem(sHour);
		mStartMins.setCurrentItem(sMins);
		mEndHour.setCurrentItem(eHour);
		mEndMins.setCurrentItem(eMins);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			Intent resultIntent = new Intent();
			Integer[] intArray = mWeekPicker.getSelection();
			// Copied into a primitive array so the int[] putExtra overload is used, matching
			// getIntArrayExtra in initData.
			int[] weeks = new int[intArray.length];
			for (int i = 0; i < intArray.length; i++) {
				weeks[i] = intArray[i];
			}
			resultIntent.putExtra(WEEK_KEY, weeks);
			resultIntent.putExtra(START_TIME_KEY, startTime);
			resultIntent.putExtra(END_TIME_KEY, endTime);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
			break;
		case R.id.fortify_time_start_time:
		// Both labels fall through to one dialog that edits the start and end times together.
		case R.id.fortify_time_end_time:
			mTimeView = mInflater.inflate(
					R.layout.securityalarm_date_select_layout, null);
			mStartHour = (WheelView) mTimeView.findViewById(R.id.starthour);
			mStartMins = (WheelView) mTimeView.findViewById(R.id.startmins);
			mEndHour = (WheelView) mTimeView.findViewById(R.id.endhour);
			mEndMins = (WheelView) mTimeView.findViewById(R.id.endmins);

			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext);
			builder.setTitle(R.string.fortify_time_selection);
			builder.setView(mTimeView);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int sHour = mStartHour.getCurrentItem();
							int sMins = mStartMins.getCurrentItem();
							int eHour = mEndHour.getCurrentItem();
							int eMins = mEndMins.getCurrentItem();

							// Times become seconds since midnight for the comparison: 08:30 is
							// 30600 and 07:00 is 25200, so that pair is rejected, while equal
							// times pass.
							int sTime = sHour * 3600 + sMins * 60;
							int eTime = eHour * 3600 + eMins * 60;

							if (sTime > eTime) {

								UIHelper.ToastMessage(mContext,
										R.string.start_time_can_not_be_less_than_end_time);

								// Returns before dismiss, leaving startTime, endTime and the
								// labels unchanged.
								return;
							}
							// Text comes from the wheels' "%02d" adapters, so hour 7 and minute 5
							// give "07:05".
							startTime = new StringBuilder()
									.append(mStartHour.getTextItem(sHour))
									.append(":")
									.append(mStartMins.getTextItem(sMins))
									.toString();
							endTime = new StringBuilder()
									.append(mEndHour.getTextItem(eHour))
									.append(":")
									.append(mEndMins.getTextItem(eMins))
									.toString();

							mStartTime.setText(startTime);
							mEndTime.setText(new StringBuilder()
									.append(mEndHour.getTextItem(eHour))
									.append(":")
									.append(mEndMins.getTextItem(eMins))
									.toString());
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create();

			// Parses the labels back into numbers by splitting at the first colon, so the wheels
			// open on the times currently shown.
			if (ValidatorUtils.notEmpty(startTime)) {
				String sStartTime = (String) mStartTime.getText();
				String sHour = sStartTime
						.substring(0, sStartTime.indexOf(":"));
				String sMins = sStartTime.substring(sStartTime.indexOf(":") + 1);

				String sEndTime = (String) mEndTime.getText();
				String eHour = sEndTime.substring(0, sEndTime.indexOf(":"));
				String eMins = sEndTime.substring(sEndTime.indexOf(":") + 1);

				// Must run after the wheels are found above, because buildWheelSelector reads and
				// sets their layout params.
				buildWheelSelector(Integer.parseInt(sHour),
						Integer.parseInt(sMins), Integer.parseInt(eHour),
						Integer.parseInt(eMins));
			} else {
				buildWheelSelector(0, 0, 24, 0);
			}
			builder.show();

			break;
		}
	}

}
