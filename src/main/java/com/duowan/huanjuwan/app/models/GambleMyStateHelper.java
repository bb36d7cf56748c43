/*
 * Keeps a one-table SQLite store, mygamble.db, that maps a gamble id to the last update time
 * recorded for it. The table is created in onCreate the first time the database is opened. Reads
 * by id go through getCursor. Writes replace any row with the same id, so there is at most one row
 * per id. Times are saved as the decimal text of a long. isUpdateTimeNeedRewrite reads them back
 * as a long, while getGambleMap reads both columns as strings.
 */
package com.duowan.huanjuwan.app.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class GambleMyStateHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "GambleMyStateHelper";
	
	private static final String DATABASE_NAME = "mygamble.db";
	private static final int DATABASE_VERSION = 1;
	
	private static final String TABLE_GAMBLE_MY = "mygamble";
	private static final String COLUMN_GAMBLE_ID = "id";
	private static final String COLUMN_GAMBLE_UPDATE_TIME = "updatetime";
	
	private static final String[] COLUMNS = {
		COLUMN_GAMBLE_ID,
		COLUMN_GAMBLE_UPDATE_TIME
	};
	
	/**
	 * id is the INTEGER PRIMARY KEY, so the CONFLICT_REPLACE insert below overwrites a row instead
	 * of adding a second one; updatetime is TEXT holding String.valueOf of a long.
	 */
	private static final String CREATE_TABLE_MYGAMBLE = "CREATE TABLE mygamble(id INTEGER PRIMARY KEY,updatetime TEXT)";
	
	private Context mContext = null;
	
	public GambleMyStateHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createDatabaseBySql(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	private void createDatabaseBySql(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_MYGAMBLE);
	}
	
	/**
	 * Returns an open cursor with zero or one row, because id is the primary key; the caller must
	 * close it, as both public readers below do.
	 */
	private Cursor getCursor(int gambleId) {
		SQLiteDatabase db = getReadableDatabase();
		return db.query(TABLE_GAMBLE_MY, COLUMNS, COLUMN_GAMBLE_ID + "=?",
				new String[] { String.valueOf(gambleId) }, null, null, null);
	}
	
	public boolean isExistTheId(int gambleId) {
		Cursor c = getCursor(gambleId);
		boolean exist = c.moveToFirst();
		c.close();
		return exist;
	}
	
	/**
	 * Returns true when no row exists or the stored time differs; for example, stored "100" with
	 * updateTime 100 gives false, and 200 gives true. SQLite converts the TEXT value for getLong.
	 */
	public boolean isUpdateTimeNeedRewrite(int gambleId, long updateTime) {
		Cursor c = getCursor(gambleId);
		// a missing row also needs to be written
		boolean needRewrite = !c.moveToFirst()
				|| updateTime != c.getLong(c.getColumnIndex(COLUMN_GAMBLE_UPDATE_TIME));
		c.close();
		return needRewrite;
	}
	
	public Map<String, String> getGambleMap() {
		Map<String, String> myGamblesMap = new HashMap<String, String>();
		SQLiteDatabase db = getReadableDatabase();
		// Distinct query ordered by id; reading id with getString yields map keys such as "3" in
		// the same form String.valueOf(int) produces.
		Cursor cursor = db.query(true, TABLE_GAMBLE_MY, COLUMNS, null, null, null, null, COLUMN_GAMBLE_ID, null);
		// The count check keeps the do-while from reading a row of an empty cursor.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				String id = cursor.getString(cursor.getColumnIndex(COLUMN_GAMBLE_ID));
				String updateTime = cursor.getString(cursor.getColumnIndex(COLUMN_GAMBLE_UPDATE_TIME));
				myGamblesMap.put(id, updateTime);
			} while(cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return myGamblesMap;
	}
	
	public long insertOrUpdateMyGamble(int gambleId, long updateTime) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = wrapperMyGambleInfo(gambleId, updateTime);
		// CONFLICT_REPLACE removes an existing row with this id before inserting; the result is
		// the new rowid, or -1 on failure.
		return db.insertWithOnConflict(TABLE_GAMBLE_MY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public int deleteMyGamble(int gambleId) {
		SQLiteDatabase db = getWritableDatabase();
		return db.delete(TABLE_GAMBLE_MY, COLUMN_GAMBLE_ID + "=?", new String[] {String.valueOf(gambleId)});
	}
	
	public int resetDatabase() {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause deletes every row; the return value is the number of rows removed.
		return db.delete(TABLE_GAMBLE_MY, null, null);
	}
	
	private ContentValues wrapperMyGambleInfo(int gambleId, long updateTime) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_GAMBLE_ID, gambleId);
		values.put(COLUMN_GAMBLE_UPDATE_TIME, String.valueOf(updateTime));
		return values;
	}

}
