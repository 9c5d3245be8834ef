/*
 * One arming time slot for door access. The id is fixed, while start, end and weekdays can be
 * edited; the week is kept as the comma-separated text, not parsed.
 */
package com.priridor.shome.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门禁布防时间
 */
public class FortifyTime {

	private int id;//0 表示尚未保存到服务器

	private String startTime;//开始时间 HH:mm

	private String endTime;//结束时间 HH:mm

	private String week;//星期, 逗号分隔, 如 "1,3,5"

	/**
	 * No format check is made here; start and end times are stored exactly as given.
	 */
	public FortifyTime(int id, String startTime, String endTime, String week) {
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.week = week;
	}

	public int getId() {
		return id;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	/**
	 * json转对象
	 * @param json
	 * @return FortifyTime对象
	 */
	public static FortifyTime jsonTransformBean(JSONObject json) throws JSONException {
		// Missing strings give "", which the list shows as an empty week and time.
		int id = json.optInt("id");
		String startTime = json.optString("startTime");
		String endTime = json.optString("endTime");
		// For example, {"id":7,"week":"1,3,5"} gives id 7, week "1,3,5" and empty start and end
		// times.
		String week = json.optString("week");
		return new FortifyTime(id, startTime, endTime, week);
	}
}
