/*
 * Stand-in for the push SDK: the URL check (cn.jpush.android.a.k) that a/h.java and a/i.java call.
 */
package cn.jpush.android.a;

public class k {

	/**
	 * True for an http or https URL.
	 */
	public static boolean a(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}
}
