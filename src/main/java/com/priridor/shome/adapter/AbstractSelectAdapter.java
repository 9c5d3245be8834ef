/*
 * Adapter base that holds one selected row index for subclasses to compare against when they bind
 * rows.
 */
package com.priridor.shome.adapter;

import android.widget.BaseAdapter;

/**
 * 带有选择携带的adapter基类
 * 
 */
public abstract class AbstractSelectAdapter extends BaseAdapter {

	/**
	 * Starts at 0, so row 0 counts as selected until setPosition changes it.
	 */
	protected int position;

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
