/*
 * Stores and reads push messages in the jpush_message table that DBConnect creates. Each static
 * method builds its own DBHelper and closes it in finally, so no connection outlives a call.
 */
package com.priridor.shome.db.jpush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priridor.shome.db.DBHelper;
import com.priridor.shome.entity.JPushMessage;

import java.util.List;

public class JPushMessageDao {
	/**
	 * 保存消息信息
	 * 
	 * @param context
	 * @param id
	 * @param alias
	 * @param msgTitle
	 * @param msgContent
	 * @param extra
	 * @param type
	 * @param sendTime
	 */
	public static void add(Context context, int id, String alias, String msgTitle, String msgContent, String extra, int type, String sendTime){
		// Ids of 0 or below are ignored and nothing is stored; the caller's id becomes _id, the
		// primary key, so a repeated id is not stored as a second row.
		if(id > 0){
			DBHelper mDBHelper = new DBHelper(context);
			try {
				ContentValues values = new ContentValues();
				values.put("_id", id);
				values.put("alias", alias);
				values.put("msgTitle", msgTitle);
				values.put("msgContent", msgContent);
				values.put("extra", extra);
				values.put("type", type);
				values.put("sendTime", sendTime);
				mDBHelper.add("jpush_message", values);
			} finally {
				mDBHelper.close();
			}
		}
	}
	
	/**
	 * 根据ID加载消息详情
	 * @param context
	 * @param id
	 * @return
	 */
	public static JPushMessage loadOne(Context context, int id){
		JPushMessage message = null;
		// Returns null for an id of 0 or below or when no row has that _id; since _id is the
		// primary key, at most one row can match.
		if(id > 0){
			DBHelper mDBHelper = new DBHelper(context);
			try {
				// Empty orderBy and limit strings add no ORDER BY or LIMIT clause to the query.
				List<JPushMessage> result = mDBHelper.query("jpush_message", String.format("%s=?", "_id" ), new String[]{ String.valueOf(id) }, "",
						"", JPushMessage.class);
				message = result.size() == 0 ? null : result.get(0);
			} finally {
				mDBHelper.close();
			}
		}
		return message;
	}
	/**
	 * 消息总数
	 * @param context
	 * @param alias
	 * @return
	 */
	public static long getTotalCount(Context context, String alias){
		DBHelper mDBHelper = new DBHelper(context);
		try {
			long totalCount = 0;
			SQLiteDatabase database = mDBHelper.getDBConnect().getReadableDatabase();
			// alias is bound as a parameter and only rows whose alias equals it are counted;
			// count(*) always yields exactly one row.
			Cursor cursor = database.rawQuery(String.format("select count(*) from %s where alias=? ", "jpush_message"), new String[]{ alias});
			if(cursor.moveToNext())
				totalCount = cursor.getLong(0);
			cursor.close();
			return totalCount;
		} finally {
			mDBHelper.close();
		}
	}
}
