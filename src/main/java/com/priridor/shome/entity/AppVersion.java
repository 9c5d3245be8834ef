/*
 * Immutable holder for app version data read from JSON. The change log comes from the key context,
 * and a missing key gives an empty string or a time of 0.
 */
package com.priridor.shome.entity;

import org.json.JSONObject;

/**
 * 
 * @description 版本信息
 */

public class AppVersion {
	private String appVersion;
	private String changeLog;
	private String must;
	private long time;

	public AppVersion(String appVersion, String changeLog, String must, long time){
		super();
		this.appVersion = appVersion;
		this.changeLog = changeLog;
		this.must = must;
		this.time = time;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getChangeLog() {
		return changeLog;
	}

	public String getMust() {
		return must;
	}

	public long getTime() {
		return this.time; 
	}
	
	public static AppVersion jsonTransformBean(JSONObject jsonObj){
		return new AppVersion(jsonObj.optString("version"), jsonObj.optString("context"), jsonObj.optString("must"), jsonObj.optLong("time"));
	}
}
