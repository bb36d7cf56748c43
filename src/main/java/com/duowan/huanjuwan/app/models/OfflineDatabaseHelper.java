/*
 * Keeps a local SQLite store of scenes, banners and offline games in offline.db, and maps
 * SceneInfo and OfflineGameInfo objects to rows and back. When the helper is built and no database
 * file exists yet, a bundled copy is streamed out of the app's assets to the database path.
 * SQLiteOpenHelper then opens that file on the first getReadableDatabase or getWritableDatabase
 * call, and runs onCreate, onUpgrade or onDowngrade according to the version stored in it. The
 * scene and banner tables share one schema, so both go through the wrapperSceneInfo and
 * createSceneInfo pair, while offline games have their own pair. Each list method reads a whole
 * table in a fixed order, and each insert is an upsert keyed on the table's primary key.
 */
package com.duowan.huanjuwan.app.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.duowan.huanjuwan.app.beans.OfflineGameInfo;
import com.duowan.huanjuwan.app.beans.SceneInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class OfflineDatabaseHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "SceneDatabaseHelper";
	
    private static final String DATABASE_NAME = "offline.db";
    /**
     * At version 2 the schema includes the offlinegame table. onUpgrade only handles the step from
     * 1 to 2, so a higher value needs a matching branch there, or stored files would keep their
     * old tables.
     */
    private static final int DATABASE_VERSION = 2;
    
    // Table name
    private static final String TABLE_SCENE = "scene";
    private static final String TABLE_BANNER = "banner";
    private static final String TABLE_OFFLINEGAME = "offlinegame";
    
    // Table columns
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_ORDER = "orderby";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_HINT = "hint";
    private static final String COLUMN_ICON_URL = "icon_url";
    private static final String COLUMN_RETPIC_URL = "retpic_url";
    private static final String COLUMN_BG_COLOR = "bg_color";
    private static final String COLUMN_RESULT_HINT = "result_hint";
    private static final String COLUMN_GAMES = "games";
    private static final String COLUMN_OFFLINE_GAMES = "offlinegames";
    private static final String COLUMN_TOPICS = "topics";
    private static final String COLUMN_BG_URL = "bg_url";
    private static final String COLUMN_UPDATE_TIME = "update_time";
    private static final String COLUMN_PUNISH_TYPE = "punish_type";
    
    private static final String COLUMN_GAME_ID = "game_id";
    private static final String COLUMN_GAME_NAME = "game_name";
    private static final String COLUMN_GAME_ENABLE = "game_enable";
    private static final String COLUMN_GAME_ICON = "game_icon";
    private static final String COLUMN_GAME_PIC = "game_pic";
    private static final String COLUMN_GAME_DESCRIPTION = "game_desc";
    private static final String COLUMN_GAME_SUITFOR = "game_suitfor";
     
    // Table sqls
    private static final String CREATE_TABLE_SCENE = "CREATE TABLE " + TABLE_SCENE 
    		+ "(" 
    		+ COLUMN_ID + " INTEGER PRIMARY KEY," 
    		+ COLUMN_ORDER  + " INTEGER,"
    		+ COLUMN_NAME + " TEXT,"
    		+ COLUMN_DESCRIPTION + " TEXT," 
    		+ COLUMN_HINT + " TEXT,"
    		+ COLUMN_ICON_URL + " TEXT," 
    		+ COLUMN_RETPIC_URL + " TEXT," 
    		+ COLUMN_BG_COLOR + " INTEGER," 
    		+ COLUMN_RESULT_HINT + " TEXT,"
    		+ COLUMN_GAMES + " TEXT," 
    		+ COLUMN_OFFLINE_GAMES + " TEXT,"
    		+ COLUMN_TOPICS + " TEXT,"
    		+ COLUMN_BG_URL + " TEXT,"
    		+ COLUMN_PUNISH_TYPE + " INTEGER,"
    		+ COLUMN_UPDATE_TIME + " INTEGER" 
    		+ ")";
    
    /**
     * Uses exactly the same columns as the scene table, which is what lets one ContentValues
     * builder and one cursor mapper serve both tables; a column change must be made in both
     * strings and in COLUMNS.
     */
    private static final String CREATE_TABLE_BANNER = "CREATE TABLE " + TABLE_BANNER 
    		+ "(" 
    		+ COLUMN_ID + " INTEGER PRIMARY KEY," 
    		+ COLUMN_ORDER  + " INTEGER,"
    		+ COLUMN_NAME + " TEXT,"
    		+ COLUMN_DESCRIPTION + " TEXT," 
    		+ COLUMN_HINT + " TEXT,"
    		+ COLUMN_ICON_URL + " TEXT," 
    		+ COLUMN_RETPIC_URL + " TEXT," 
    		+ COLUMN_BG_COLOR + " INTEGER," 
    		+ COLUMN_RESULT_HINT + " TEXT,"
    		+ COLUMN_GAMES + " TEXT," 
    		+ COLUMN_OFFLINE_GAMES + " TEXT,"
    		+ COLUMN_TOPICS + " TEXT,"
    		+ COLUMN_BG_URL + " TEXT,"
    		+ COLUMN_PUNISH_TYPE + " INTEGER,"
    		+ COLUMN_UPDATE_TIME + " INTEGER" 
    		+ ")";
    
    private static final String CREATE_TABLE_OFFLINEGAME = "CREATE TABLE " + TABLE_OFFLINEGAME 
    		+ "(" 
    		+ COLUMN_GAME_ID + " INTEGER PRIMARY KEY," 
    		+ COLUMN_GAME_NAME + " TEXT,"
    		+ COLUMN_GAME_ENABLE + " INTEGER,"
    		+ COLUMN_GAME_ICON + " TEXT," 
    		+ COLUMN_GAME_PIC + " TEXT," 
    		+ COLUMN_GAME_DESCRIPTION + " TEXT," 
    		+ COLUMN_GAME_SUITFOR + " TEXT" 
    		+ ")";
    
    /**
     * The projection for offline game queries. createOfflineGameInfo reads columns by name, so
     * their order here does not matter, but every column it reads must be listed or getColumnIndex
     * returns -1.
     */
    private static final String[] COLUMNS_GAME = {COLUMN_GAME_ID, COLUMN_GAME_NAME, COLUMN_GAME_ENABLE, COLUMN_GAME_ICON, COLUMN_GAME_PIC, COLUMN_GAME_DESCRIPTION, COLUMN_GAME_SUITFOR};
    /**
     * The projection shared by the scene and banner queries; like COLUMNS_GAME, it must name every
     * column that createSceneInfo reads, in any order.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_ORDER, COLUMN_NAME, COLUMN_DESCRIPTION, COLUMN_HINT, COLUMN_ICON_URL, COLUMN_RETPIC_URL, COLUMN_BG_COLOR,
    	COLUMN_RESULT_HINT, COLUMN_GAMES, COLUMN_OFFLINE_GAMES, COLUMN_TOPICS, COLUMN_PUNISH_TYPE, COLUMN_UPDATE_TIME, COLUMN_BG_URL};

    /**
     * Holds the application context rather than the Context passed in, so the helper keeps no
     * reference to a shorter-lived component.
     */
    private Context mContext;
    
    public OfflineDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context.getApplicationContext();
        // The copy is made only when the file is missing, so a database already on the device,
        // with whatever it has stored, is never replaced by the asset.
        if (!isExistDatabase()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        copyExistDatabase();
                    } catch (IOException e) {
                        // A failed copy is only logged, and the constructor still returns
                        // normally.
                        Log.e(TAG, "Error on copy database", e);
                    }                
                }
            }).run();
        }
    }
    
    private boolean isExistDatabase() {
        boolean isExist = false;
        // getDatabasePath resolves to the same file that SQLiteOpenHelper opens for DATABASE_NAME.
        File db = mContext.getDatabasePath(DATABASE_NAME);
        if (db.exists()) {
            isExist = true;
        }
        return isExist;
    }
    
    private boolean deleteExistDatabase() {
        File db = mContext.getDatabasePath(DATABASE_NAME);
        return db.exists() ? db.delete() : true;
    }
    
    /**
     * Streams the asset named offline.db to the database path. The parent directory is created
     * first because on a fresh install the databases directory may not exist yet, and
     * FileOutputStream would fail without it.
     */
    private void copyExistDatabase() throws IOException {
        InputStream dbInput = mContext.getAssets().open(DATABASE_NAME);
        File dbFile =  mContext.getDatabasePath(DATABASE_NAME);
        File dir = dbFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dbFile.exists()) {
            dbFile.createNewFile();
        }
        OutputStream dbOutput = new FileOutputStream(dbFile);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the asset, and only length bytes are written each time so
        // the last short chunk adds no stale bytes; a 2500-byte asset is written as 1024, 1024 and
        // 452 bytes.
        while ((length = dbInput.read(buffer)) != -1) {
            dbOutput.write(buffer, 0, length);
        }
        dbOutput.flush();
        dbOutput.close();
        dbInput.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // using sql to create table
        createDatabaseBySQL(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this when the file's stored version is below DATABASE_VERSION.
        // Only the pair 1 to 2 is acted on; any other pair leaves the tables as they are.
        if (newVersion > oldVersion) {
        	if (oldVersion == 1 && newVersion == 2) {
        		upgradeVersion1To2(db);
        	}
        }
    }

    /**
     * Adds the offlinegame table through the handle already open, inside the upgrade's
     * transaction, so the stored scenes and banners stay; the offline games sync fills it.
     */
    private void upgradeVersion1To2(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_OFFLINEGAME);
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a step from 2 down to 1 is handled, and it drops just the offlinegame table, so
        // scenes and banners survive the downgrade.
        if (oldVersion == 2 && newVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINEGAME);
        }
    }
    
    /**
     * Runs through onCreate for a file with no schema version yet. All three tables are created
     * here, so a fresh database starts in the version 2 shape and never passes through
     * upgradeVersion1To2.
     */
    private void createDatabaseBySQL(SQLiteDatabase db) {
    	db.execSQL(CREATE_TABLE_SCENE);
    	db.execSQL(CREATE_TABLE_BANNER);
    	db.execSQL(CREATE_TABLE_OFFLINEGAME);
    }
    
    private void dropTablesBySQL(SQLiteDatabase db) {
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCENE);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_BANNER);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINEGAME);
    }
    
    
    public List<SceneInfo> getScenesList() {
    	List<SceneInfo> scenes = new LinkedList<SceneInfo>();
        SQLiteDatabase db = getReadableDatabase();
        // A distinct query over the whole table, ordered by orderby ascending. The count check is
        // needed because the do-while reads the first row before it tests anything, so an empty
        // table is skipped and an empty list, never null, is returned.
        Cursor c = db.query(true, TABLE_SCENE, COLUMNS, null, null, null, null, COLUMN_ORDER, null);
        if (c != null) {
        	if (c.getCount() > 0) {
        		c.moveToFirst();
        		do {
        			scenes.add(createSceneInfo(c));
        		} while (c.moveToNext());
        	}
        	c.close();
        }
        return scenes;
    }
    
    /**
     * A null item returns 0 at once, without opening the database.
     */
    public long insertOrUpdateScene(SceneInfo item) {
    	if (item == null) {
    		return 0L;
    	}
    	SQLiteDatabase db = getWritableDatabase();
		ContentValues values = wrapperSceneInfo(item);
    	// With SQLiteDatabase.CONFLICT_REPLACE, a row with the same id is
    	// deleted and inserted again, so this works as an upsert keyed on id. A null item returns
    	// 0, while an insert error returns -1.
    	return db.insertWithOnConflict(TABLE_SCENE, null, values, SQLiteDatabase.CONFLICT_REPLACE); 
    }
    
    /**
     * deleteScene(7) runs the filter "id=?" with the argument "7" and returns the number of rows
     * removed, which is 0 or 1 because id is the primary key.
     */
    public int deleteScene(int sceneId) {
    	SQLiteDatabase db = getWritableDatabase();
    	return db.delete(TABLE_SCENE, COLUMN_ID + "=?", new String[]{String.valueOf(sceneId)});
    }
    
    /**
     * Mirrors getScenesList on the banner table, with the same ordering and the same handling of
     * an empty table.
     */
    public List<SceneInfo> getBannersList() {
    	List<SceneInfo> scenes = new LinkedList<SceneInfo>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(true, TABLE_BANNER, COLUMNS, null, null, null, null, COLUMN_ORDER, null);
        if (c != null) {
        	if (c.getCount() > 0) {
        		c.moveToFirst();
        		do {
        			scenes.add(createSceneInfo(c));
        		} while (c.moveToNext());
        	}
        	c.close();
        }
        return scenes;
    }
    
    public long insertOrUpdateBanner(SceneInfo item) {
    	if (item == null) {
    		return 0L;
    	}
    	SQLiteDatabase db = getWritableDatabase();
		ContentValues values = wrapperSceneInfo(item);
    	// Upsert on id, the same as insertOrUpdateScene.
    	return db.insertWithOnConflict(TABLE_BANNER, null, values, SQLiteDatabase.CONFLICT_REPLACE); 
    }
    
    /**
     * Removes at most one banner, because id is the banner table's primary key too.
     */
    public int deleteBanner(int sceneId) {
    	SQLiteDatabase db = getWritableDatabase();
    	return db.delete(TABLE_BANNER, COLUMN_ID + "=?", new String[]{String.valueOf(sceneId)});
    }
    
    /**
     * The id column is filled from the item, so each row is keyed on the caller's id and not on a
     * generated one; this is what makes CONFLICT_REPLACE match an existing row.
     */
    private ContentValues wrapperSceneInfo(SceneInfo item) {
    	ContentValues values = new ContentValues();
    	values.put(COLUMN_ID, item.getId());
    	values.put(COLUMN_NAME, item.getName());
    	values.put(COLUMN_ORDER, item.getOrder());
    	values.put(COLUMN_DESCRIPTION, item.getDescription());
    	values.put(COLUMN_HINT, item.getHint());
    	values.put(COLUMN_ICON_URL, item.getIconUrl());
    	values.put(COLUMN_RETPIC_URL, item.getRetPic());
    	values.put(COLUMN_BG_COLOR, item.getBgColor());
    	values.put(COLUMN_RESULT_HINT, item.getResultDescription());
    	values.put(COLUMN_GAMES, item.getGameIds());
    	values.put(COLUMN_OFFLINE_GAMES, item.getOfflineGameIds());
    	values.put(COLUMN_TOPICS, item.getTopics());
    	values.put(COLUMN_PUNISH_TYPE, item.getPunishType());
    	values.put(COLUMN_UPDATE_TIME, item.getUpdateTime());
    	values.put(COLUMN_BG_URL, item.getBgUrl());
    	return values;
    }
    
    /**
     * Expects the cursor to sit on a row whose projection holds every column of COLUMNS. Each
     * value is looked up by name, so the order of the projection does not matter.
     */
    private SceneInfo createSceneInfo(Cursor c) {
    	SceneInfo item = new SceneInfo();
    	item.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
    	item.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
    	item.setOrder(c.getInt(c.getColumnIndex(COLUMN_ORDER)));
    	item.setDescription(c.getString(c.getColumnIndex(COLUMN_DESCRIPTION)));
    	item.setHint(c.getString(c.getColumnIndex(COLUMN_HINT)));
    	item.setIconUrl(c.getString(c.getColumnIndex(COLUMN_ICON_URL)));
    	item.setRetPic(c.getString(c.getColumnIndex(COLUMN_RETPIC_URL)));
    	item.setBgColor(c.getInt(c.getColumnIndex(COLUMN_BG_COLOR)));
    	item.setResultDescription(c.getString(c.getColumnIndex(COLUMN_RESULT_HINT)));
    	item.setGameIds(c.getString(c.getColumnIndex(COLUMN_GAMES)));
    	item.setOfflineGameIds(c.getString(c.getColumnIndex(COLUMN_OFFLINE_GAMES)));
    	item.setTopics(c.getString(c.getColumnIndex(COLUMN_TOPICS)));
    	item.setPunishType(c.getInt(c.getColumnIndex(COLUMN_PUNISH_TYPE)));
    	item.setUpdateTime(c.getLong(c.getColumnIndex(COLUMN_UPDATE_TIME)));
    	item.setBgUrl(c.getString(c.getColumnIndex(COLUMN_BG_URL)));
    	return item;
    }
    
    public List<OfflineGameInfo> getOfflineGamesList() {
        List<OfflineGameInfo> offlineGames = new LinkedList<OfflineGameInfo>();

        SQLiteDatabase db = getReadableDatabase();
        // Offline games have no order column, so the rows come back sorted by game_id ascending.
        Cursor cursor = db.query(true, TABLE_OFFLINEGAME, COLUMNS_GAME, null, null, null, null, COLUMN_GAME_ID, null);
        if (cursor != null) {
        	if (cursor.getCount() > 0) {
        		cursor.moveToFirst();
        		do {
        			offlineGames.add(createOfflineGameInfo(cursor));
        		} while (cursor.moveToNext());
        	}
        	cursor.close();
        }
        return offlineGames;
    }
    
    public long insertOrUpdateOfflineGame(OfflineGameInfo item) {
    	if (item == null) {
    		return 0L;
    	}
    	SQLiteDatabase db = getWritableDatabase();
		ContentValues values = wrapperOfflineGameInfo(item);
    	// Upsert on game_id through CONFLICT_REPLACE.
    	return db.insertWithOnConflict(TABLE_OFFLINEGAME, null, values, SQLiteDatabase.CONFLICT_REPLACE); 
    }

	/**
	 * Builds the filter "game_id=?" from the id and returns the number of rows removed, 0 or 1.
	 */
	public int deleteOfflineGame(int offlineGameId) {
    	SQLiteDatabase db = getWritableDatabase();
    	return db.delete(TABLE_OFFLINEGAME, COLUMN_GAME_ID + "=?", new String[]{String.valueOf(offlineGameId)});
	}
    
    /**
     * game_id comes from the item, so inserting a game that is already stored replaces its row
     * instead of adding a second one.
     */
    private ContentValues wrapperOfflineGameInfo(OfflineGameInfo item) {
    	ContentValues values = new ContentValues();
    	values.put(COLUMN_GAME_ID, item.getId());
    	values.put(COLUMN_GAME_NAME, item.getName());
    	values.put(COLUMN_GAME_ENABLE, item.getEnable());
    	values.put(COLUMN_GAME_ICON, item.getIconUrl());
    	values.put(COLUMN_GAME_PIC, item.getPicUrl());
    	values.put(COLUMN_GAME_DESCRIPTION, item.getDescription());
    	values.put(COLUMN_GAME_SUITFOR, item.getSuitfor());
    	return values;
    }
    
    /**
     * Like createSceneInfo, this needs every column of COLUMNS_GAME in the cursor's projection,
     * because each value is looked up by name.
     */
    private OfflineGameInfo createOfflineGameInfo(Cursor c) {
    	OfflineGameInfo item = new OfflineGameInfo();
    	item.setId(c.getInt(c.getColumnIndex(COLUMN_GAME_ID)));
    	item.setName(c.getString(c.getColumnIndex(COLUMN_GAME_NAME)));
    	item.setEnable(c.getInt(c.getColumnIndex(COLUMN_GAME_ENABLE)));
    	item.setIconUrl(c.getString(c.getColumnIndex(COLUMN_GAME_ICON)));
    	item.setPicUrl(c.getString(c.getColumnIndex(COLUMN_GAME_PIC)));
    	item.setDescription(c.getString(c.getColumnIndex(COLUMN_GAME_DESCRIPTION)));
    	item.setSuitfor(c.getString(c.getColumnIndex(COLUMN_GAME_SUITFOR)));
    	return item;
    }

	/**
	 * Opens the database, which runs any pending create, upgrade or downgrade, and then closes
	 * that handle at once.
	 */
	public void resetDatabase() {
		SQLiteDatabase db = getReadableDatabase();
		db.close();
	}


}
