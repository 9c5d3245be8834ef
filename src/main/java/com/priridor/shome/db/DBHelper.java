/*
 * Thin wrapper over DBConnect for table-name-based insert, update, delete, drop and a reflective
 * query. Each write method opens the writable database, makes one call, closes the database in
 * finally and turns any exception into false. query opens a readable database without closing it
 * and maps each row onto a new instance of the given class, so callers release the connection with
 * close(). getDBConnect lets callers such as JPushMessageDao run raw SQL through the same helper.
 */
package com.priridor.shome.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {
	private DBConnect dbConnect;

	public DBHelper(Context context) {
		dbConnect = new DBConnect(context);
	}

	/**
	 * 删除数据库
	 *
	 * @param
	 * @return
	 */
	public boolean DropDatabase(Context ctx, String databaseName) {

		boolean flag = false;
		try {

			// Deletes by name through the Context, apart from this helper's own DBConnect; flag
			// becomes true whenever this call returns without throwing.
			ctx.deleteDatabase(databaseName);
			flag = true;
		} catch (Exception e) {

		}

		return flag;

	}

	/**
	 * 删除表
	 *
	 * @param tableName
	 *            表名
	 * @return
	 */
	public boolean dropTable(String tableName) {
		SQLiteDatabase db = null;
		try {
			db = dbConnect.getWritableDatabase();
			// IF EXISTS lets a table that is not there still give true.
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * 添加一条记录
	 *
	 * @param tableName
	 *            表名
	 * @param values
	 *            字段
	 * @return
	 */
	public boolean add(String tableName, ContentValues values) {
		SQLiteDatabase db = null;
		try {
			db = dbConnect.getWritableDatabase();
			db.insert(tableName, null, values);
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * 修改一条记录
	 *
	 * @param tableName
	 *            表名
	 * @param values
	 *            字段集合
	 * @param where
	 *            条件
	 * @param whereArgs
	 *            条件参数
	 * @return
	 */
	public boolean update(String tableName, ContentValues values,
			String where, String[] whereArgs) {
		SQLiteDatabase db = null;
		try {
			db = dbConnect.getWritableDatabase();
			// where uses ? placeholders filled in order from whereArgs; a null where applies the
			// update to every row.
			db.update(tableName, values, where, whereArgs);
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * 删除一条记录
	 *
	 * @param tableName
	 *            表名
	 * @param where
	 *            条件
	 * @param whereArgs
	 *            条件参数
	 * @return
	 */
	public boolean delete(String tableName, String where, String[] whereArgs) {
		SQLiteDatabase db = null;
		try {
			db = dbConnect.getWritableDatabase();
			// A null where deletes every row of the table.
			db.delete(tableName, where, whereArgs);
			return true;
		} catch (Exception ex) {
			return false;

		} finally {
			if (db != null)
				db.close();
		}
	}

	/*
	 * 删除数据库
	 */
	public boolean delDB(String DBName) {
		SQLiteDatabase db = null;
		try {
			db = dbConnect.getWritableDatabase();
			// SQLite has no DROP DATABASE: a database is its file, kept beside this one.
			return new File(new File(db.getPath()).getParentFile(), DBName).delete();
		} catch (Exception ex) {
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * 查询数据库中表里面的所有数据查询结果
	 *
	 * @param tableName
	 * @param where
	 * @param whereArgs
	 * @param orderBy
	 * @param limit
	 * @param clazz
	 * @return 将数据库中的值封装到T类型中进行返回，出错时返回null。
	 */
	public <T> List<T> query(String tableName, String where, String[] whereArgs,
			String orderBy, String limit, Class<T> clazz) {
		Cursor c = null;
		try {
			SQLiteDatabase db = dbConnect.getReadableDatabase();
			c = db.query(tableName, null, where, whereArgs, null, null, orderBy,
					limit);
			List<T> lst = new ArrayList<>();
			while (c != null && c.moveToNext()) {
				// clazz needs an accessible no-argument constructor for newInstance.
				T obj = clazz.newInstance();
				Field[] field = obj.getClass().getDeclaredFields();
				// Each declared field is read from the column with the same name; only String and
				// int or Integer fields are filled, all other types keep their default values.
				for (int i = 0; i < field.length; i++) {
					field[i].setAccessible(true);
					// 如果是字符串
					Class<?> type = field[i].getType();
					if (type == String.class) {
						field[i].set(obj, c.getString(c.getColumnIndex(field[i]
								.getName())));
					} else if (type == int.class || type == Integer.class) {
						field[i].set(obj, c.getInt(c.getColumnIndex(field[i]
								.getName())));
					}
				}
				lst.add(obj);
			}
			return lst;
		} catch (Exception e) {
			// Any exception while querying or mapping ends here, and the method then returns null
			// instead of a partial list.
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	public DBConnect getDBConnect() {
		return dbConnect;
	}

	/**
	 * Closes the helper's connection; a later getWritableDatabase or getReadableDatabase call on
	 * the same helper opens it again.
	 */
	public void close() {
		if (dbConnect != null)
			dbConnect.close();
	}

}
