/*
 * Stand-in for the push SDK: the text fetcher (cn.jpush.android.c.h) that a/h.java calls.
 */
package cn.jpush.android.c;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class h {

	/**
	 * Fetches the text at url (UTF-8), trying up to attempts times, each with timeoutMillis for
	 * connecting and for reading. Returns null when no try succeeded.
	 */
	public static String a(String url, int attempts, long timeoutMillis) {
		for (int n = 0; n < attempts; n++) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout((int) timeoutMillis);
				connection.setReadTimeout((int) timeoutMillis);
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					in.close();
					return out.toString("UTF-8");
				}
			} catch (Exception e) {
				// the next try follows
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		return null;
	}

	/**
	 * True when the fetched text is null or empty.
	 */
	public static boolean a(String text) {
		return r.a(text);
	}
}
