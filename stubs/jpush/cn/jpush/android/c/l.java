/*
 * Stand-in for the push SDK: cn.jpush.android.c.l, called by a/h.java when a job fails.
 */
package cn.jpush.android.c;

public class l {

	/**
	 * Called after a failed job. The stand-in holds nothing that needs releasing.
	 */
	public static void b() {
	}
}
