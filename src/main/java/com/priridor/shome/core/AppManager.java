/*
 * Keeps a static stack of running activities, added and removed by ActivitySupport, so the app can
 * find the newest one, finish one or all of them, and exit. The stack is static and the instance
 * is created eagerly, so every caller shares the same list.
 */
package com.priridor.shome.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.priridor.shome.service.AppStatusService;

import java.util.Stack;

/**
 * 应用程序Activity管理:Activity栈与程序退出
 */
public class AppManager {
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static final AppManager instance = new AppManager();

	private AppManager() {
	}

	/** 单一实例 */
	public static AppManager getAppManager() {
		return instance;
	}

	/** 添加Activity到堆栈 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 当前Activity(堆栈中最后一个压入的), 栈空时为null */
	public Activity currentActivity() {
		// The most recently added activity that is still registered.
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	public boolean isEmptyForActivitys() {
		return activityStack.isEmpty();
	}

	/** 从堆栈移除, 不结束 */
	public void removeActivity(Activity activity) {
		// Called by ActivitySupport.onDestroy, when the activity is already being destroyed.
		activityStack.remove(activity);
	}

	/** 结束指定的Activity */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			// Removed before finish, so the later onDestroy removal finds nothing left to remove.
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/** 结束所有Activity */
	public void finishAllActivity() {
		while (!activityStack.isEmpty()) {
			// Popping before finishing guarantees the loop ends, even though each finished
			// activity later calls removeActivity for an entry that is already gone.
			activityStack.pop().finish();
		}
	}

	/** 退出应用程序 */
	public void AppExit(Context context) {
		finishAllActivity();
		// Exiting also stops AppStatusService once every activity has been finished.
		context.stopService(new Intent(context, AppStatusService.class));
	}
}
