/*
 * Stores call records in one SQLite table that is created on first open. When DATABASE_VERSION
 * rises, the table is dropped and recreated, which loses every stored row. insert and
 * deleteAllRecords open a writable handle and close it when done, while getAllRecords leaves its
 * handle open for the cursor it returns. Callers refer to columns through the public name
 * constants.
 */
package com.elsafen.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ReportDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "calls.sqlite";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_NAME = "call_details";
	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String CALLER_NAME = "caller_name";
	public static final String CALL_TYPE = "call_type";
	public static final String CALL_DATE = "call_date";
	public static final String CALL_TIME = "call_time";
	public static final String EMAIL = "email";
	public static final String DURATION = "duration";
	public static final String ISRECORDED = "recorded";
	
	/**
	 * Call type, date, time and duration are NOT NULL, while number, name and email default to
	 * null.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + ID
			+ " integer primary key autoincrement, " + CALL_TYPE
			+ " text not null, " + NUMBER + " text default null," 
			+ CALLER_NAME + " text default null," + EMAIL
			+ " text default null," + CALL_DATE + " text not null,"
			+ CALL_TIME + " text not null," + DURATION + " text not null)";

	public ReportDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		Log.e("create", "create");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading keeps no data: the table is dropped and rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public void insert(String callType, String number, String callerName,
			String email, String callDate, String time, String duration) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		String insertQuery = "insert into " + TABLE_NAME + "(" + CALL_TYPE
				+ "," + NUMBER + "," + CALLER_NAME + "," + EMAIL + ","
				+ CALL_DATE + "," + CALL_TIME + "," + DURATION
				+ ") values(?,?,?,?,?,?,?)";
		// null values are stored as the text "null", as with plain concatenation
		db.execSQL(insertQuery, new Object[] { String.valueOf(callType),
				String.valueOf(number), String.valueOf(callerName),
				String.valueOf(email), String.valueOf(callDate),
				String.valueOf(time), String.valueOf(duration) });
		Log.e("insert", "insert");

		db.close();
	}

	public Cursor getAllRecords() {
		SQLiteDatabase db = this.getReadableDatabase();
		// The caller must close the returned cursor. No ORDER BY is used, so row order is left to
		// SQLite.
		Cursor c = db.rawQuery("select * from " + TABLE_NAME, null);
		return c;
	}

	public void deleteAllRecords() {
		Log.e("deleted", "deleted");
		SQLiteDatabase db = this.getWritableDatabase();
		// Rows are removed but the table stays. With AUTOINCREMENT, new ids continue after the
		// highest id used before.
		db.execSQL("delete from " + TABLE_NAME);
		db.close();
	}

}
