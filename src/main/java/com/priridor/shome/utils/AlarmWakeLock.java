package com.priridor.shome.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * 门铃响时点亮屏幕的唤醒锁
 */
public class AlarmWakeLock {

	private static PowerManager.WakeLock sWakeLock;

	/** 点亮屏幕并保持, 已持有时不重复获取 */
	@SuppressWarnings("deprecation")
	public static synchronized void acquire(Context context) {
		if (sWakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "shome:AlarmWakeLock");
		sWakeLock.acquire();
	}

	/** 释放唤醒锁 */
	public static synchronized void release() {
		if (sWakeLock != null) {
			sWakeLock.release();
			sWakeLock = null;
		}
	}
}
