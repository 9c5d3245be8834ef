package com.priridor.shome.widget.wheel;

/**
 * 滚轮当前项改变的监听
 */
public interface OnWheelChangedListener {
	/**
	 * @param wheel 当前项改变的滚轮
	 * @param oldValue 原来的项
	 * @param newValue 新的项
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
