/*
 * Stand-in for the push SDK: cn.jpush.android.service.ServiceInterface, which a/h.java and
 * a/i.java tell a job's result code. The stand-in has no push server to report to, so it logs.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.util.Log;

public class ServiceInterface {

	private static final String TAG = "ServiceInterface";

	/**
	 * Reports the result code of job jobId.
	 */
	public static void a(String jobId, int code, Context context) {
		Log.i(TAG, "job " + jobId + " result " + code);
	}

	/**
	 * Reports the result code of job jobId with a detail text.
	 */
	public static void a(String jobId, int code, String detail, Context context) {
		Log.i(TAG, "job " + jobId + " result " + code + ": " + detail);
	}
}
