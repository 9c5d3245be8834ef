/*
 * Stand-in for the push SDK: the text file writer (cn.jpush.android.c.f) that a/h.java calls.
 */
package cn.jpush.android.c;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class f {

	/**
	 * Writes text (UTF-8) to path. True when written.
	 */
	public static boolean a(String path, String text, Context context) {
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
