/*
 * Extends SQLiteOpenHelper with a static getInstance accessor and empty onCreate and onUpgrade
 * callbacks, so opening a database through it runs no schema setup.
 */
package com.valrivex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper instance;
	
	protected DatabaseHelper() {
		super((Context) null, null, 0, (SQLiteDatabase.OpenParams) null);
	}
	public static DatabaseHelper getInstance() {
		return instance;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	public int findKeyId(String keyCode) {
		throw new NullPointerException();
	}
}
