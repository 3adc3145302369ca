/*
 * Opens the SQLite file at the given absolute path at schema version 1. Both hooks are empty, so a
 * new database starts with no tables, and raising the version would change nothing in it.
 */
package com.rensabex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The message history database at the absolute path given. CacheManager creates each table when
 * it first writes to it, so there is nothing to create or upgrade here.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context ctx, String path) {
		super(ctx, path, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
