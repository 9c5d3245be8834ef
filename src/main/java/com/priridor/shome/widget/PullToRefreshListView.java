package com.priridor.shome.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 下拉刷新列表：在列表顶部向下拉过头部高度后松开，调用 OnRefreshListener.onRefresh。
 */
public class PullToRefreshListView extends ListView {

	private PullToRefreshHeader mHeader;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new PullToRefreshHeader(this);
	}

	public void setOnRefreshListener(final OnRefreshListener refreshListener) {
		mHeader.mRefreshListener = new Runnable() {
			@Override
			public void run() {
				refreshListener.onRefresh();
			}
		};
	}

	/**
	 * Hides the header again and shows lastUpdated (e.g. the update time) under its tip.
	 */
	public void onRefreshComplete(String lastUpdated) {
		mHeader.onRefreshComplete(lastUpdated);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mHeader.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
