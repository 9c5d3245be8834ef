/*
 * Stand-in for the push SDK: the file fetcher (cn.jpush.android.a.c) that a/h.java and a/i.java
 * call. Files go to the job's folder given by c/e.java.
 */
package cn.jpush.android.a;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class c {

	/**
	 * Fetches every named file from baseUrl into the job's folder. True when all arrived (or the
	 * list is empty).
	 */
	public static boolean a(List<String> names, Context context, String baseUrl, String jobId) {
		if (names != null) {
			for (String name : names) {
				if (cn.jpush.android.c.r.a(a(baseUrl + name, jobId, name, context))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Fetches url into the job's folder under name. Returns the file's path, or null when the
	 * fetch or the write fails.
	 */
	public static String a(String url, String jobId, String name, Context context) {
		File file = new File(cn.jpush.android.c.e.a(context, jobId) + name);
		file.getParentFile().mkdirs();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
