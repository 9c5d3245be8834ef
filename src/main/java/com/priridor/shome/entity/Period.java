/*
 * An arming time period that callers either build empty and fill through the setters, or build all
 * at once with the full constructor.
 */
package com.priridor.shome.entity;

import java.io.Serializable;

/**
 * 布防时间段
 */
public class Period implements Serializable {

	/**
	 * Passed between the alarm screens as a Serializable extra.
	 */
	private static final long serialVersionUID = 1L;

	private int id;//时间段id(timeId)

	private String week;//星期

	private String startTime;//开始时间 HH:mm

	private String endTime;//结束时间 HH:mm

	/**
	 * Leaves the id at 0 and the strings null until the setters are called.
	 */
	public Period() {
	}

	/**
	 * The argument order is id, week, start, end, unlike FortifyTime, which takes the week last.
	 */
	public Period(int id, String week, String startTime, String endTime) {
		this.id = id;
		this.week = week;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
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
}
