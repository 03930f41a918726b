/*
 * Opens a writable SQLite database through a new DBHelper on every call; closing it is left to the
 * caller.
 */
package com.draroto.view.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 本地购物车数据库的连接（DBHelper 的 "shappingcar" 库）
 */
public class DBManager {

	/**
	 * 取得可写的数据库连接
	 */
	public static SQLiteDatabase getDBconnection(Context context) {
		DBHelper helper = new DBHelper(context);
		return helper.getWritableDatabase();
	}
}
