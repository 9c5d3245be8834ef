/*
 * Wraps the private SharedPreferences file named by APP_CONFIG for string settings. Every call
 * opens the preferences from the stored application context, and commit writes the change before
 * returning.
 */
package com.priridor.shome.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用程序配置: 保存在SharedPreferences中的键值
 */
public class AppConfig {

	private static final String APP_CONFIG = "config";

	/** 是否第一次启动(boolean, 缺省为true) */
	public static final String APP_FISRT_RUN = "app_first_run";
	/** 是否记住密码("true"/"false") */
	public static final String APP_REMEMBER_ME = "app_remember_me";
	public static final String APP_USERNAME_KEY = "app_username";
	public static final String APP_PASSWORD_KEY = "app_password";

	private static AppConfig appConfig;
	private Context mContext;

	private AppConfig() {
	}

	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
		}
		// Replaced by the application context on every call, so the singleton never holds on to an
		// activity passed in.
		appConfig.mContext = context.getApplicationContext();
		return appConfig;
	}

	/**
	 * Static, so callers can read the same file without the singleton, for example for non-string
	 * keys.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
	}

	/** 读取字符串配置, 没有时返回null */
	public String get(String key) {
		return getSharedPreferences(mContext).getString(key, null);
	}

	public void set(String key, String value) {
		getSharedPreferences(mContext).edit().putString(key, value).commit();
	}

	/**
	 * All keys go through one editor and one commit; keys that are not present are ignored.
	 */
	public void remove(String... keys) {
		SharedPreferences.Editor editor = getSharedPreferences(mContext).edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}
}
