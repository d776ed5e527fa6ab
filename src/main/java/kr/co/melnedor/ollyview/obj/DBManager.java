/*
 * SQLite helper for the app database. Its LOGIN table holds an sd_code primary key and a required
 * sd_al_code, both text.
 */
package kr.co.melnedor.ollyview.obj;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "melnedor.db";
	private static final int DB_VER = 1;

	public DBManager(Context context) {

		super(context, DB_NAME, null, DB_VER);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String loginSQL = "Create Table If Not Exists LOGIN("
								+"sd_code varchar(255) primary key,"
								+" sd_al_code varchar(255) not null"
								+");";

		db.execSQL(loginSQL);

	}

	/**
	 * Reruns the same create-if-missing statement, so raising DB_VER adds LOGIN when it is absent
	 * and keeps existing rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

		String loginSQL = "Create Table If Not Exists LOGIN("
								+"sd_code varchar(255) primary key,"
								+" sd_al_code varchar(255) not null"
								+");";

		db.execSQL(loginSQL);

	}

}
