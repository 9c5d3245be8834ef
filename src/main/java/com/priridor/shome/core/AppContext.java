/*
 * Application-wide login state. login stores the user and writes the remember-me choice to
 * AppConfig; logout clears only the in-memory user, home and MD5 password. The class also answers
 * device questions for the screens: whether a network is up, the Wi-Fi MAC address, and whether
 * the ringer is in normal mode. Of all this, only what login writes to AppConfig outlives the
 * process.
 */
package com.priridor.shome.core;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.priridor.shome.entity.AccountHomePermission;
import com.priridor.shome.entity.User;

/**
 * 全局应用程序: 保存登录用户与当前家庭
 */
public class AppContext extends Application {

	/** 是否已登录 */
	public boolean isLogin = false;

	private User user;
	private AccountHomePermission userHome;
	/**
	 * Set only through setMd5Password and cleared by logout.
	 */
	private String md5Password;

	/**
	 * 登录: 保存用户, 并按"记住密码"把用户名与密码写入AppConfig(登录页再读出)
	 */
	public void login(User user) {
		this.user = user;
		this.isLogin = true;
		AppConfig config = AppConfig.getAppConfig(this);
		// Always written as "true" or "false". When it is false the stored credentials are removed
		// below, so unticking remember-me forgets them at that login.
		config.set(AppConfig.APP_REMEMBER_ME, String.valueOf(user.isRememberMe()));
		if (user.isRememberMe()) {
			config.set(AppConfig.APP_USERNAME_KEY, user.getUsername());
			config.set(AppConfig.APP_PASSWORD_KEY, user.getPassword());
		} else {
			config.remove(AppConfig.APP_USERNAME_KEY, AppConfig.APP_PASSWORD_KEY);
		}
	}

	/**
	 * 注销: 清除登录用户与当前家庭(记住的用户名密码保留)
	 */
	public void logout() {
		this.user = null;
		this.userHome = null;
		this.md5Password = null;
		this.isLogin = false;
	}

	public User getLoginUser() {
		return user;
	}

	public AccountHomePermission getUserHome() {
		return userHome;
	}

	public void setUserHome(AccountHomePermission userHome) {
		this.userHome = userHome;
	}

	/** 服务器返回的MD5密码 */
	public void setMd5Password(String md5Password) {
		this.md5Password = md5Password;
	}

	/**
	 * 检测网络是否可用
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline; a connection still being set up
		// counts as connected.
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * 本机WIFI的MAC地址, 取不到时为null
	 */
	public String getMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Either the service or its connection info may be missing; both cases give null.
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	/**
	 * 是否发出提示音: 手机为正常响铃模式时
	 */
	public boolean isAppSound() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Vibrate and silent modes both give false.
		return audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}
}
