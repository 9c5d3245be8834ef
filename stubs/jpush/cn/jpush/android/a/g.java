/*
 * Stand-in for the push SDK: a download job (cn.jpush.android.a.g), with only the fields and the
 * method that the SDK's own a/h.java and a/i.java use.
 */
package cn.jpush.android.a;

import android.content.Context;

import java.util.List;

public class g {

	/** The job's id. */
	public String c;

	/** What the job fetches and where the results went. */
	public Content Y;

	/**
	 * Called once the job's files are in place. The stand-in has no further step to take.
	 */
	static void access$5100(g downloader, g job, Context context) {
	}

	public static class Content {
		/** First file to fetch (a URL); its local path goes to l. */
		public String b;
		/** Second file to fetch (a URL); its local path goes to m. */
		public String h;
		/** Whether the page at j is fetched and stored. */
		public boolean i;
		/** The page's URL. */
		public String j;
		/** Names of the files beside the page, relative to the page's folder URL. */
		public List<String> k;
		/** Local path of the file fetched from b. */
		public String l;
		/** Local path of the file fetched from h. */
		public String m;
		/** Local address of the stored page. */
		public String n;
	}
}
