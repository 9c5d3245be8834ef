/*
 * Stand-in for the push SDK (cn.jpush.android.api.JPushInterface): only the names the app reads.
 * A push reaches the app's JPushReceiver as a broadcast with one of these actions and extras.
 */
package cn.jpush.android.api;

public class JPushInterface {

	/** Broadcast action: a notification was received. */
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";

	/** Broadcast action: the user opened a notification. */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	/** int extra: the notification's id. */
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

	/** String extra: the notification's title. */
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_TITLE";

	/** String extra: the notification's text. */
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	/** String extra: the sender's extra fields, as JSON text. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
}
