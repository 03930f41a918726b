/*
 * Creates the shopping-cart SQLite database at version 1, building its one table from
 * TabSQL.SHOPPINGCAR when the database is created; onUpgrade does nothing, so raising the version
 * changes no schema.
 */
package com.draroto.view.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public DBHelper(Context context) {
		// 第一个参数: 上下文
		// 第二个参数: 数据库的名字的路径
		// 第三个参数: 游标工厂
		// 第四个参数: 数据库版本
		super(context, "shappingcar", null, 1);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TabSQL.SHOPPINGCAR);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
