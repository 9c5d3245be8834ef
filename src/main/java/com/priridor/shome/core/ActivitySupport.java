/*
 * Subclasses must call super.onCreate before touching mContext or mInflater, which are null until
 * then. They must also call super.onDestroy, or AppManager keeps the destroyed activity in its
 * list.
 */
package com.priridor.shome.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

/**
 * 所有Activity的基类: 提供mContext与mInflater, 并把Activity放入AppManager的堆栈
 */
public class ActivitySupport extends Activity {

	protected Context mContext;
	protected LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mInflater = LayoutInflater.from(this);
		// 添加Activity到堆栈
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 从堆栈中移除
		AppManager.getAppManager().removeActivity(this);
	}
}
