/*
 * Creates the app's database file on first open: a push-message table, the contact and call-record
 * tables whose SQL comes from those entity classes, and a city table loaded from a bundled asset
 * script. The version is fixed at 1 and onUpgrade does nothing, so schema changes made here reach
 * only new installs. DBHelper wraps this class for all reads and writes.
 */
package com.priridor.shome.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.priridor.shome.entity.CallRecord;
import com.priridor.shome.entity.Contact;
import com.priridor.shome.utils.ValidatorUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DBConnect extends SQLiteOpenHelper {
	private static final String NAME = "smart.db3";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which is empty, so existing tables would
	 * stay as they are.
	 */
	private static final int VERSION = 1;
	private static final String tag = DBConnect.class.getSimpleName();
	private Context mContext;

	public DBConnect(Context context) {
		super(context, NAME, null, VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = String
				.format("create table if not exists %s("
						+ " _id integer primary key,"
						+ " alias varchar(255)," 
						+ " msgTitle varchar(255)," 
						+ " msgContent varchar(255)," 
						+ " extra varchar(255),"
						+ " type int," 
						+ " sendTime varchar(100)"
						+ " )", "jpush_message");
		db.execSQL(sql);
		// Contact is created before CallRecord, whose contactId column references the contact
		// table.
		db.execSQL(Contact.SQL_CREATE_TABLE);
		db.execSQL(CallRecord.SQL_CREATE_TABLE);
		// The city import runs only when sqlite_master lists no table named city.
		sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='city'";
		Cursor cursor = db.rawQuery(sql, new String[0]);
		if (cursor.moveToNext() && cursor.getLong(0) == 0) {
			importCitySql(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 将城市的SQL导入数据库中
	 * @param db
	 */
	private void importCitySql(SQLiteDatabase db){
		try {
			InputStream in = mContext.getAssets().open("city.sql");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
			String sql ;
			// Each line that ValidatorUtils.notEmpty accepts goes to execSQL on its own, so
			// city.sql must hold one whole statement per line.
			while ((sql = bufferedReader.readLine()) != null) {
				if (ValidatorUtils.notEmpty(sql)) {
					db.execSQL(sql);
				}
			}
			bufferedReader.close();
			in.close();
		} catch (Exception e) {
			// On any failure the import stops and is only logged; statements that already ran stay
			// in the database because the exception does not leave this method.
			Log.e(tag, "Import city.sql happen error : " + e.getMessage());
		} 
	}
}
