/*
 * Wraps each screen's content in a shared frame layout that has a title bar above a content area.
 * A subclass calls setMyContentView after super.onCreate, because that method uses the mInflater
 * assigned in onCreate. screenView, contentView and titleView are set together by the first
 * setMyContentView call. FrameTitleView holds the title bar widgets so subclasses can set text,
 * listeners and visibility on them.
 */
package com.priridor.shome.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priridor.shome.core.ActivitySupport;
import com.priridor.smarthome.R;

public class FrameTitleActivity extends ActivitySupport {
	protected RelativeLayout screenView;
	protected LinearLayout contentView;
	protected FrameTitleView titleView;
	/**
	 * Not read or written anywhere in this class.
	 */
	LinearLayout layout;

	/**
	 * On the first call it inflates the frame, fills the content area and installs the frame as
	 * the activity view. On later calls it keeps the same frame and title bar and swaps only the
	 * content area's children.
	 */
	protected void setMyContentView(int id) {
		if (screenView == null) {
			screenView = (RelativeLayout) mInflater.inflate(
					R.layout.frame_title_layout, null);
			contentView = (LinearLayout) screenView
					.findViewById(R.id.content_view);
			titleView = new FrameTitleView(
					screenView.findViewById(R.id.title_view));
			View view = mInflater.inflate(id, null);
			contentView.addView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			setContentView(screenView);
		} else {
			contentView.removeAllViews();
			View view = mInflater.inflate(id, null);
			// Added without explicit params, so later content gets the container's default layout
			// params instead of the fill-parent params from the first call.
			contentView.addView(view);
			contentView.postInvalidate();
		}

	}

	/**
	 * Always inflates a new frame and a new FrameTitleView, so listeners and text set on the old
	 * title bar are lost after this call.
	 */
	protected void setMyContentView(View v) {
		if (contentView != null) {
			// Clears the old content area so the passed view is no longer attached to the
			// discarded frame's container.
			contentView.removeAllViews();
		}
		screenView = (RelativeLayout) mInflater.inflate(
				R.layout.frame_title_layout, null);
		contentView = (LinearLayout) screenView.findViewById(R.id.content_view);
		titleView = new FrameTitleView(screenView.findViewById(R.id.title_view));
		setContentView(screenView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		contentView.addView(v, params);
		contentView.postInvalidate();
	}

	/**
	 * Does nothing until setMyContentView has created screenView; the argument is a color resource
	 * id, not a color value.
	 */
	protected void setBackgroundColorByResId(int mainBgColor) {
		if (screenView != null) {
			screenView.setBackgroundColor(getResources().getColor(mainBgColor));
		}
	}

	/**
	 * findViewById returns null for an id missing from the title layout, so the matching setter
	 * below would then throw a NullPointerException.
	 */
	public class FrameTitleView {
		public View view;
		public TextView title;
		public Button leftButton;
		public TextView mMessage;
		public Button rightButtonSetting;
		public Button rightButton;

		public FrameTitleView(View view) {
			this.view = view;
			title = (TextView) view.findViewById(R.id.title);
			mMessage = (TextView) view.findViewById(R.id.title_message);
			leftButton = (Button) view.findViewById(R.id.left_button);
			rightButton = (Button) view.findViewById(R.id.right_button);
			rightButtonSetting = (Button) view
					.findViewById(R.id.right_button_setting);
		}

		public void setLeftButtonString(String string) {
			leftButton.setText(string);
		}

		public void setLeftButtonString(int resId) {
			leftButton.setText(resId);
		}

		public void setLeftButtonOnClickListener(View.OnClickListener clickListener) {
			leftButton.setOnClickListener(clickListener);
		}

		/**
		 * Takes one of the View visibility constants (VISIBLE, INVISIBLE, GONE), passed straight
		 * to setVisibility; the other visibility setters work the same way.
		 */
		public void setLeftButtonVisable(int visable) {
			leftButton.setVisibility(visable);
		}

		public void setRightButtonString(String string) {
			rightButton.setText(string);
		}

		public void setRightButtonString(int resId) {
			rightButton.setText(resId);
		}

		public void setRightButtonOnClickListener(View.OnClickListener clickListener) {
			rightButton.setOnClickListener(clickListener);
		}

		public void setRightButtonVisable(int visable) {
			rightButton.setVisibility(visable);
		}

		public void setTitleString(int resId) {
			title.setText(resId);
		}

		public void setTitleString(String string) {
			title.setText(string);
		}

		public void setTitleVisable(int visable) {
			title.setVisibility(visable);
		}

		public void setRightButtonSettingVisable(int visable) {
			rightButtonSetting.setVisibility(visable);
		}

		public void setRightButtonSettingOnClickListener(
				View.OnClickListener clickListener) {
			rightButtonSetting.setOnClickListener(clickListener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before any setMyContentView call, because both overloads inflate
		// through mInflater.
		mInflater = LayoutInflater.from(this);
	}

}
