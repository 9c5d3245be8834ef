/*
 * Handles JPush broadcasts. For a received notification, it parses the JSON extra and, depending
 * on "type", stores the message, rings with an accept/refuse dialog, or refreshes whichever
 * matching activity is in front. For an opened notification, it routes to a screen, or relaunches
 * the app when none of its activities is alive. A static set of door ids and the PhoneRingManager
 * singleton are shared across broadcasts, so repeated pushes do not stack dialogs or ringers.
 * Malformed JSON ends handling silently.
 */
package com.priridor.shome.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.priridor.shome.activity.access.RoomAccessActivity;
import com.priridor.shome.activity.index.MainActivity;
import com.priridor.shome.activity.message.MessageActivity;
import com.priridor.shome.activity.monitor.OpenDoorActivity;
import com.priridor.shome.activity.permission.PermissionActivity;
import com.priridor.shome.activity.securityalarm.SecurityAlarmActivity;
import com.priridor.shome.activity.start.LoginActivity;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.core.AppManager;
import com.priridor.shome.db.jpush.JPushMessageDao;
import com.priridor.shome.utils.DateUtil;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
	
	private static final String tag = JPushReceiver.class.getSimpleName();
	public static final String PUSH_TAG = "jpush";
	public static final String PUSH_EXTRA = "jpush_extra";
	/**
	 * Door ids whose ring dialog is currently shown. An id is added after the dialog appears and
	 * removed by either button. It is static so it persists across receiver instances.
	 */
	private static HashSet<Integer> unHandleDoorBell = new HashSet<Integer>();
	private static final String SMART_HOME_PACKAGE_NAME = "com.priridor.smarthome";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			int id = intent.getIntExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 0);
			String title = intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE);
			String message = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
			String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			try {
				// If the extra is not valid JSON, a JSONException jumps to the empty catch and the
				// notification is ignored.
				final JSONObject jsonObj = new JSONObject(extra);
				int type = jsonObj.optInt("type");
				String alias = jsonObj.optString("alias");
				AppContext appContext = (AppContext) context.getApplicationContext();
				// Type 10 is only saved with a "yyyy-MM-dd HH:mm" timestamp; no screen is touched,
				// even when the app is in front.
				if(type == 10) {
					JPushMessageDao.add(context, id, alias, title, message, extra, type, DateUtil.transformDate("yyyy-MM-dd HH:mm"));
				} else {
					Intent backApp = new Intent();
					final boolean isAppOnForeground = UIHelper.isAppOnForeground(context, SMART_HOME_PACKAGE_NAME);
					// Starting an activity from a receiver outside the app needs NEW_TASK. With no
					// tracked activities or no login, only the login screen opens; otherwise
					// handling continues against the current activity.
					if(!isAppOnForeground) {
						backApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if(AppManager.getAppManager().isEmptyForActivitys() || !appContext.isLogin) {
							backApp.setClass(context, LoginActivity.class);
							context.startActivity(backApp);
							return;
						}
					}
					final Activity curActivity = AppManager.getAppManager().currentActivity();
					if( type == 2 ) {
						final PhoneRingManager doorBell = PhoneRingManager.getRingManager(context);
						// The ringer and dialog start only when nothing is ringing yet, the user
						// is logged in and the login screen is not in front. Otherwise a second
						// push is dropped.
						if( !doorBell.isPlaying() && !(curActivity instanceof LoginActivity) && appContext.isLogin) {
							final int doorId = jsonObj.optInt("doorId");
							// A dialog for this door is already open, so the push is ignored.
							if(unHandleDoorBell.contains(doorId)) {
								return;
							}
							doorBell.startRinger();
							CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(curActivity);
							builder.setCancelable(false);
							builder.setTitle(title);
							builder.setMessage(message);
							builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									unHandleDoorBell.remove(doorId);
									doorBell.stopRinger();
									if(curActivity instanceof OpenDoorActivity) {
										int useDoorId = curActivity.getIntent().getIntExtra("doorId", 0);
										// Nothing opens if the door screen already shows this door
										// or the push lacked doorId (0). For example, with door 5
										// on screen a push for 5 returns, while a push for 7 opens
										// a new OpenDoorActivity for 7.
										if(doorId == useDoorId || doorId == 0) {
											return;
										}
									}
									Intent openDoor = new Intent(curActivity, OpenDoorActivity.class);
									openDoor.putExtra("doorId", doorId);
									// The JSON key is lowercase "catchkey"; it is passed on as the
									// extra "catchKey".
									openDoor.putExtra("catchKey", jsonObj.optString("catchkey"));
									curActivity.startActivity(openDoor);
								}
							});
							builder.setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									unHandleDoorBell.remove(doorId);
									doorBell.stopRinger();
								}
							});
							builder.create().show();
							// Added only after the dialog is shown, so the check above suppresses
							// duplicates until a button removes the id.
							unHandleDoorBell.add(doorId);
						}
					}
					else if(type == 11) {
						// If MainActivity is not in front, the static refresheData flag defers the
						// reload until it is.
						if(curActivity instanceof MainActivity) {
							MainActivity main = (MainActivity) curActivity;
							main.loadPermissionData(true);
						} else {
							MainActivity.refresheData = true;
						}
					} else if(type == 12) {
						// Types 12, 13 and 15 act only when their activity is current; otherwise
						// the push has no effect.
						if(curActivity instanceof SecurityAlarmActivity) {
							SecurityAlarmActivity securityAlarm = (SecurityAlarmActivity) curActivity;
							int homeId = jsonObj.optInt("homeId");
							securityAlarm.fortifyState(homeId);
						}
					} else if(type == 13) {
						if(curActivity instanceof PermissionActivity) { 
							PermissionActivity permission = (PermissionActivity) curActivity;
							permission.loadAuthUserData();
						} 
					} else if(type == 15) {
						if(curActivity instanceof RoomAccessActivity) { 
							RoomAccessActivity roomAccess = (RoomAccessActivity) curActivity;
							int doorId = jsonObj.optInt("doorId");
							roomAccess.loadDoorStatus(doorId);
						} 
					}
				}
			} catch (JSONException e) {
			}
		} else if(JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Log.d(tag, "User clicked notification in StatusBar.");
			String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			try {
				startActivity(context, extra);
			} catch (JSONException e) {
				
			}
		}
	}
	
	/**
	 * With live activities and a logged-in user, the method branches on type. Types 3 and 4 open
	 * the door screen unless it already shows that door. Types 10, 11 and 13 refresh the matching
	 * activity if it is current, or start it. Other types do nothing. With no live activities, it
	 * relaunches the app's launcher entry, carrying PUSH_TAG=true and the raw extra so the launch
	 * screen can replay the push.
	 */
	private void startActivity(Context context, String extra) throws JSONException {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		JSONObject jsonObj = new JSONObject(extra);
		int type = jsonObj.optInt("type");
		// AppManager's activity list serves as the test for whether the app is running.
		if (!AppManager.getAppManager().isEmptyForActivitys()) {
			Log.d(tag, "Smarthome app is running, In the current inner android context start activity.");
			AppContext appContext = (AppContext) context.getApplicationContext();
			if (!appContext.isLogin) {
				Log.d(tag, "User not login, Starting UserLogin UI.");
				intent.setClass(context, LoginActivity.class);
				context.startActivity(intent);
			} else {
				final Activity curActivity = AppManager.getAppManager().currentActivity();
				Class<?> activity = null;
				switch(type) {
				case 3 :
				case 4 :
					int doorId = jsonObj.optInt("doorId");
					if(curActivity instanceof OpenDoorActivity) {
						int useDoorId = curActivity.getIntent().getIntExtra("doorId", 0);
						if(doorId == useDoorId || doorId == 0) {
							return;
						}
					}
					intent.putExtra("doorId", jsonObj.optInt("doorId"));
					intent.putExtra("catchKey", jsonObj.optString("catchkey"));
					activity = OpenDoorActivity.class;
					intent.setClass(context, activity);
					context.startActivity(intent);
					break;
				case 10 :
					if(curActivity instanceof MessageActivity) {
						MessageActivity messageActivity = (MessageActivity) curActivity;
						messageActivity.loadAllAndRenderView();
					} else {
						activity = MessageActivity.class;
						intent.setClass(context, activity);
						context.startActivity(intent);
					}
					break;
				case 11 :
					if(curActivity instanceof MainActivity) {
						MainActivity main = (MainActivity) curActivity;
						main.loadPermissionData(true);
					} else {
						activity = MainActivity.class;
						intent.setClass(context, activity);
						context.startActivity(intent);
					}
					break;
				case 13 :
					if(curActivity instanceof PermissionActivity) {
						PermissionActivity permission = (PermissionActivity) curActivity;
						permission.loadAuthUserData();
					} else {
						activity = PermissionActivity.class;
						intent.setClass(context, activity);
						context.startActivity(intent);
					}
					break;
				}
			}
		} else {
			Log.d(tag, "smarthome is app not running the system, restart smarthome app.");
			intent.putExtra(PUSH_TAG, true);
			intent.putExtra(PUSH_EXTRA, extra);
			// Restricting to this package, together with the MAIN action and LAUNCHER category,
			// resolves the app's own launcher activity.
			intent.setPackage(SMART_HOME_PACKAGE_NAME);
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			context.startActivity(intent);
		}
	}

}
