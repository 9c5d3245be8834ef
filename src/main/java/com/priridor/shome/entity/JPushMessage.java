/*
 * A row of the local push message table; its fields are filled directly, so renaming any of them
 * breaks the mapping to its column.
 */
package com.priridor.shome.entity;

/**
 * 推送消息(jpush_message表)
 * DBHelper.query fills each field from the column of the same name, so the fields are exactly the
 * table's columns, _id included.
 */
public class JPushMessage {

	private int _id;

	private String alias;//推送别名

	private String msgTitle;//消息标题

	private String msgContent;//消息内容

	private String extra;//附加字段

	private int type;//消息类型

	private String sendTime;//接收时间 yyyy-MM-dd HH:mm
}
