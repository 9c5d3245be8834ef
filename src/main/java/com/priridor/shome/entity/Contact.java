/*
 * Describes the local contact table and a serializable bean for one row. Constants give the table
 * and column names, the SQL that DBConnect runs when the database is first created, and the
 * content URI and MIME types for a provider under the given authority. readCursorToBean turns the
 * cursor's current row into a Contact by column name, and toString prints the fields for logging.
 */
package com.priridor.shome.entity;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * 
 * @description 联系人数据库表字段
 */
public class Contact implements Serializable, BaseColumns {
	/**
	 * A fixed serialVersionUID keeps serialized Contacts readable across compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -2864466427865622006L;

	public static final String AUTHORITY = "com.priridor.smarthome.provider.Contact";
	/**
	 * The list and single-item MIME types follow Android's vnd.android.cursor.dir and
	 * vnd.android.cursor.item pattern.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.priridor.contacts";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.priridor.contact";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");

	public static final String TABLE_NAME = "shome_contact";

	/** 对方用户名 **/
	public static final String COLUMN_USERNAME = "username";
	/** 收藏标识 **/
	public static final String COLUMN_FAVIORITE = "isFavorite";
	/** 黑名单标识 **/
	public static final String COLUMN_BLACKLIST = "isBlacklist";
	/** 删除标识 **/
	public static final String COLUMN_DELETE = "isDelete";
	/** 昵称 **/
	public static final String COLUMN_NAME = "name";
	/** call通讯呼叫编号 **/
	public static final String COLUMN_CALL_ID = "callId";
	/** 拼音字母 **/
	public static final String COLUMN_PY = "py";
	/** usernameBy 呼叫方用户名 **/
	public static final String COLUMN_USERNAME_BY = "usernameBy";
	/** contact serverId 服务端的唯一标识 **/
	public static final String COLUMN_SERVER_ID = "serverId";

	/**
	 * Columns in order: _id autoincrement, serverId (integer, default 0), username, name, the
	 * integer flags isFavorite, isBlacklist and isDelete (each default 0), then callId, py and
	 * usernameBy as text; the eleven %s slots match the eleven arguments.
	 */
	public static final String SQL_CREATE_TABLE = String.format(
			"create table if not exists %s( " + "%s integer primary key autoincrement, "
					+ "%s integer default 0, " + "%s varchar(255), " + "%s varchar(255), "
					+ "%s integer default 0, " + "%s integer default 0, "
					+ "%s integer default 0, " + "%s varchar(255), " + "%s varchar(255), "
					+ "%s varchar(255) " + ")", TABLE_NAME, _ID, COLUMN_SERVER_ID,
			COLUMN_USERNAME, COLUMN_NAME, COLUMN_FAVIORITE, COLUMN_BLACKLIST, COLUMN_DELETE,
			COLUMN_CALL_ID, COLUMN_PY, COLUMN_USERNAME_BY);

	/* 本地表主键 */
	private int id;
	/* 服务器端的id(用于同步联系人用) */
	private int serverId;
	private String username;
	private String name;
	/**
	 * The three flags are held as ints, like their integer columns, with 0 as the table default,
	 * and the is-named getters return these ints.
	 */
	private int isFavorite;
	private int isBlacklist;
	private int isDelete;
	private String callId;
	private String py;
	private String usernameBy;

	public Contact() {
		
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int isFavorite() {
		return isFavorite;
	}

	public void setFavorite(int isFavorite) {
		this.isFavorite = isFavorite;
	}

	public int isBlacklist() {
		return isBlacklist;
	}

	public int isDelete() {
		return isDelete;
	}

	public void setDelete(int isdelete) {
		isDelete = isdelete;
	}

	public void setBlacklist(int isBlacklist) {
		this.isBlacklist = isBlacklist;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getPy() {
		return py;
	}

	public void setPy(String py) {
		this.py = py;
	}

	public String getUsernameBy() {
		return usernameBy;
	}

	public void setUsernameBy(String usernameBy) {
		this.usernameBy = usernameBy;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	/**
	 * Builds one space-separated name=value line for logging; null strings print as null.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(" id=").append(getId());
		str.append(" username=").append(getUsername());
		str.append(" name=").append(getName());
		str.append(" isFavorite=").append(isFavorite());
		str.append(" isBlacklist=").append(isBlacklist());
		str.append(" isdelete=").append(isDelete());
		str.append(" callId=").append(getCallId());
		str.append(" usernameBy=").append(getUsernameBy());
		str.append(" py=").append(getPy());
		return str.toString();
	}
	
	/**
	 * 将游标转换成javabean
	 * @param cursor
	 * @return
	 */
	public static Contact readCursorToBean(Cursor cursor){
		// Reads by column name from the cursor's current row, so the caller must move the cursor
		// onto a row first, for example when moveToNext returns true; the cursor is left open and
		// where it was.
		Contact contact = new Contact();
		contact.setName(cursor.getString(cursor.getColumnIndex(Contact.COLUMN_NAME)));
		contact.setUsername(cursor.getString(cursor.getColumnIndex(Contact.COLUMN_USERNAME)));
		contact.setCallId(cursor.getString(cursor.getColumnIndex(Contact.COLUMN_CALL_ID)));
		contact.setFavorite(cursor.getInt(cursor.getColumnIndex(Contact.COLUMN_FAVIORITE)));
		contact.setBlacklist(cursor.getInt(cursor.getColumnIndex(Contact.COLUMN_BLACKLIST)));
		contact.setDelete(cursor.getInt(cursor.getColumnIndex(Contact.COLUMN_DELETE)));
		contact.setId(cursor.getInt(cursor.getColumnIndex(Contact._ID)));
		contact.setPy(cursor.getString(cursor.getColumnIndex(Contact.COLUMN_PY)));
		contact.setServerId(cursor.getInt(cursor.getColumnIndex(Contact.COLUMN_SERVER_ID)));
		return contact;
	}
}
