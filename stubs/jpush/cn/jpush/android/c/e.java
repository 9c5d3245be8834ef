/*
 * Stand-in for the push SDK: the job folder (cn.jpush.android.c.e) that a/h.java and a/c.java use.
 */
package cn.jpush.android.c;

import android.content.Context;

import java.io.File;

public class e {

	/**
	 * The folder for a job's files (created if missing), ending with a separator.
	 */
	public static String a(Context context, String jobId) {
		File folder = new File(new File(context.getFilesDir(), "jpush"), jobId);
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}
}
