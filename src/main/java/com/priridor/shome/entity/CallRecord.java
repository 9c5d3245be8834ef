/*
 * Defines the call_record table as constants and gives a bean for one call entry. DBConnect runs
 * SQL_CREATE_TABLE when the database is first created, and the column constants hold the names to
 * use in queries and ContentValues for this table.
 */
package com.priridor.shome.entity;

import android.provider.BaseColumns;

/**
 * 
 * @description 呼叫记录数据库表字段
 */

public class CallRecord implements BaseColumns {

	public static final String TABLE_NAME = "call_record";

	/** 呼叫编号 **/
	public static final String COLUMN_CALL_ID = "callId";
	/** 名称 **/
	public static final String COLUMN_NAME = "name";
	/** 时间 **/
	public static final String COLUMN_TIME = "time";
	/** 通讯时长 **/
	public static final String COLUMN_DURATION = "duration";
	/** 记录类型 **/
	public static final String COLUMN_CATEGORY = "category";
	/** 呼叫方 用户名 **/
	public static final String COLUMN_USERNAME_BY = "usernameBy";
	/** 联系人编号 **/
	public static final String COLUMN_CONTACT_ID = "contactId";

	/**
	 * Values stored in the category column.
	 */
	public static final int RECORD_CATEGORY_UNRECEIVED = 3;
	public static final int RECORD_CATEGORY_RECEIVED = 2;
	public static final int RECORD_CATEGORY_CALLED = 1;


	/**
	 * Columns in order: _id autoincrement, callId, name, time (integer, default 0), duration,
	 * category (integer, default 0), usernameBy, and a required contactId that references _id in
	 * the contact table; SQLite checks that reference only when foreign keys are switched on for
	 * the connection.
	 */
	public static final String SQL_CREATE_TABLE = String.format(
			"create table if not exists %s( "
					+ "%s integer primary key autoincrement, " + "%s varchar(255), "
					+ "%s varchar(255), " + "%s integer default 0, " + "%s varchar(255), "
					+ "%s integer default 0, " + "%s varchar(255), "
					+ "%s integer not null, " + "FOREIGN KEY(%s) REFERENCES %s(%s) " + ")",
			TABLE_NAME, _ID, COLUMN_CALL_ID, COLUMN_NAME, COLUMN_TIME, COLUMN_DURATION,
			COLUMN_CATEGORY, COLUMN_USERNAME_BY, COLUMN_CONTACT_ID, COLUMN_CONTACT_ID,
			Contact.TABLE_NAME, Contact._ID);

	private int id;
	private String callId;
	private String name;
	private long time;
	private String duration;
	private int category;
	private String usernameBy;// 呼叫方 用户名

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getUsernameBy() {
		return usernameBy;
	}

	public void setUsernameBy(String usernameBy) {
		this.usernameBy = usernameBy;
	}

	
}
