/*
 * Stand-in for the push SDK: the network description (cn.jpush.android.c.a) that a/h.java sends
 * with a failed fetch.
 */
package cn.jpush.android.c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class a {

	/**
	 * Describes a failed fetch of url: the URL and the active network's type, or "none".
	 */
	public static String b(Context context, String url) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return url + " network=" + (info == null ? "none" : info.getTypeName());
	}
}
