/*
 * Runs a background service that checks every second whether the app is in the foreground. It
 * shows an ongoing notification while the app is not in the foreground and removes it when the app
 * returns. Each start command replaces both the timer and a screen-off receiver; that receiver
 * stops the PhoneRingManager ringer if it is playing when the screen turns off. Tapping the
 * notification opens the activity AppManager reports as current, or LoginActivity when that lookup
 * throws or ValidatorUtils.isEmpty rejects the class. onDestroy cancels the timer, clears the
 * notification and unregisters the receiver.
 */
package com.priridor.shome.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.priridor.shome.activity.start.LoginActivity;
import com.priridor.shome.core.AppManager;
import com.priridor.shome.receiver.PhoneRingManager;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.smarthome.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 *         App状态服务，如果App没运行在前台，则显示后台运行的通知
 */
public class AppStatusService extends Service {

	private static final String tag = AppStatusService.class.getSimpleName();

	private NotificationManager mNM;// 通知管理者
	private Context mContext;// App上下文
	private String packageName;// App包名
	private Timer mTimer;// 定时器任务
	private BroadcastReceiver mScreenReceiver;// 屏幕广播接收器
	
	@Override
	public void onCreate() {
		// The service is its own context; cancelNotification depends on the mNM set here, and
		// onCreate runs before any onStartCommand that starts the timer.
		mContext = this;
		mNM = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);// 设置通知事件管理器
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only ever started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		packageName = getPackageName();// 获取当前应用程序包名
		// A new timer and receiver are made on each start command, so those of an earlier start
		// are stopped first; onDestroy stops the last ones.
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mScreenReceiver != null) {
			unregisterReceiver(mScreenReceiver);
		}
		mTimer = new Timer();
		// The task runs on the Timer's own thread, not the main thread. It runs first at once,
		// because the start Date is now, and then every 1000 ms, so the notification follows a
		// foreground change within about a second.
		TimerTask mTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (UIHelper.isAppRunning(AppStatusService.this, packageName)) {// 如果程序运行前台，则不显示
					cancelNotification();// 取消后台运行通知
				} else {
					showNotification();// 显示后台运行通知
				}
			}
		};
		// 定时器每隔1秒执行任务
		mTimer.schedule(mTimerTask, new Date(), 1000);
		
		// 屏幕广播接收器
		mScreenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// 监听关屏事件
				if(action.equals(Intent.ACTION_SCREEN_OFF)) {
					// 如果门铃正在响,关闭门铃
					if (PhoneRingManager.getRingManager(context).isPlaying()) {
						Log.d(tag, "User refused response to door-rings, so stop the ringtone.");
						PhoneRingManager.getRingManager(context).stopRinger();
					}
				}
			}
		};
		IntentFilter mScreenIntentFilter = new IntentFilter();
		mScreenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered at runtime, because screen-off broadcasts reach only receivers registered
		// this way, not ones declared in the manifest.
		registerReceiver(mScreenReceiver, mScreenIntentFilter);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mTimer.cancel();
		cancelNotification();
		
		// 注销屏幕广播接收器
		if(mScreenReceiver != null) {
			unregisterReceiver(mScreenReceiver);
		}
	}

	/**
	 * 显示后台运行的通知
	 */
	@SuppressLint("NewApi")
	public void showNotification() {
		mNM = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
		CharSequence contentTitle = mContext.getString(R.string.app_name);
		CharSequence contentText = mContext.getString(R.string.app_run_background_content);
		
		Class<?> mActivityClass;
		try {
			// If currentActivity returns null, getClass throws, and the catch below falls back to
			// LoginActivity as well.
			mActivityClass = AppManager.getAppManager().currentActivity().getClass();
			if(ValidatorUtils.isEmpty(mActivityClass)) {
				mActivityClass = LoginActivity.class;
			}
		} catch (Exception e) {
			mActivityClass = LoginActivity.class;
		}
		
		Intent notificationIntent = new Intent(mContext, mActivityClass);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

		Notification notification = new Notification();
		notification.icon = R.drawable.smarthome_app_logo;
		notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
		// 将此通知放到通知栏的"Ongoing"即"正在运行"组中
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// 设置点击通知后自动清除通知
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The app_name resource id doubles as the notification id, so each call per second
		// replaces the same notification rather than adding one, and cancelNotification removes it
		// by that id.
		mNM.notify(R.string.app_name, notification);
	}

	/**
	 * 取消通知
	 */
	public void cancelNotification() {
		mNM.cancel(R.string.app_name);
	}

}
