/*
 * Called when a drag on a WheelView starts and when it ends.
 */
package com.priridor.shome.widget.wheel;

/**
 * 滚轮拖动开始、结束的监听
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
