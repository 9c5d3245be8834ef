/*
 * Stand-in for the push SDK: the empty-text check (cn.jpush.android.c.r) that a/i.java calls.
 */
package cn.jpush.android.c;

public class r {

	/**
	 * True when s is null or empty.
	 */
	public static boolean a(String s) {
		return s == null || s.length() == 0;
	}
}
