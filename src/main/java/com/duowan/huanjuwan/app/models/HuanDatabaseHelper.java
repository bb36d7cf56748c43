/*
 * Keeps a record of videos saved on the device in one SQLite table, one row per video holding its
 * file path, cover path, question and scene ids, MD5, save time and title. The three public
 * readers query the same seven columns and turn each row into a VideoInfo through toVideoInfo.
 * Writes go through insertOrUpdateLocalVideo, which replaces the row with the same MD5 when it
 * opens the database itself. A schema upgrade reads the old rows with a reader matched to the old
 * column set, drops and recreates the table, then writes each row back through that same insert
 * method using the database being upgraded.
 */
package com.duowan.huanjuwan.app.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.duowan.huanjuwan.app.beans.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class HuanDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "HuanDatabaseHelper";
	
	private static final String DATABASE_NAME = "huanjuwan.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. onUpgrade
     * handles only the steps 1 to 2, 1 to 3 and 2 to 3, so a new version needs its own branch
     * there.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Existing installs hold their rows under this exact name, and the upgrade path drops and
     * recreates the table by this name.
     */
    private static final String TABLE_LOCAL_VIDEO = "local_vedio";
    private static final String KEY_ID = "id";
    private static final String KEY_VIDEO = "video";
    private static final String KEY_COVER = "cover";
    private static final String KEY_QUESTION_ID = "questionid";
    private static final String KEY_VIDEO_MD5 = "videomd5";
    private static final String KEY_UPDATE_TIME = "updatetime";
    private static final String KEY_VIDEO_TITLE = "videotitle";
    private static final String KEY_SCENE_ID = "sceneid";

    private Context mContext = null;
    
	/**
	 * The id column is INTEGER PRIMARY KEY, so SQLite fills it as the rowid; new rows normally get
	 * the largest id so far plus one, which is why ordering by id follows save order.
	 */
	private static final String CREATE_TABLE_LOCAL_VIDEO = "CREATE TABLE "
			+ TABLE_LOCAL_VIDEO + "(" + 
			KEY_ID + " INTEGER PRIMARY KEY," +
			KEY_QUESTION_ID + " INTEGER," +
			KEY_SCENE_ID + " INTERGER," +
			KEY_COVER + " TEXT," + 
			KEY_VIDEO + " TEXT," + 
			KEY_VIDEO_MD5 + " TEXT," +
			KEY_UPDATE_TIME + " INTEGER," +
			KEY_VIDEO_TITLE + " TEXT" +
			")";
	
	public HuanDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Only the application context is kept, so the helper does not hold on to an Activity that
		// was passed in.
		mContext = context.getApplicationContext();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createDatabaseBySQL(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch reads the rows in the old layout before the drop, because after
		// createDatabaseBySQL the old data is gone. An upgrade pair not listed here leaves the
		// table untouched.
		if(newVersion > oldVersion) {
			if((newVersion == 2) && (oldVersion == 1)) {
				List<VideoInfo> listData = getLocalVideosVersion1(db);
				deleteOldDatabase(db);
				createDatabaseBySQL(db);
				for(VideoInfo video_info : listData) {
					// The database under upgrade is passed in, so the insert writes through it
					// instead of opening the database again through the helper. With a non-null db
					// no MD5 lookup is done, so every old row becomes a new row. Version 1 rows
					// carry no title, so a row with a question id above 0 gets its title from
					// QuestionManager here.
					insertOrUpdateLocalVideo(db, video_info);
				}
			}
			if((newVersion == 3) && (oldVersion == 1)) {
				List<VideoInfo> listData = getLocalVideosVersion1(db);
				deleteOldDatabase(db);
				createDatabaseBySQL(db);
				for(VideoInfo video_info : listData) {
					insertOrUpdateLocalVideo(db, video_info);
				}
			}
			// Version 2 rows bring their title with them, so a lookup in QuestionManager happens
			// only where the stored title is null.
			if((newVersion == 3) && (oldVersion == 2)) {
				List<VideoInfo> listData = getLocalVideosVersion2(db);
				deleteOldDatabase(db);
				createDatabaseBySQL(db);
				for(VideoInfo video_info : listData) {
					insertOrUpdateLocalVideo(db, video_info);
				}
			}
		}
	}

	/**
	 * Left empty so that opening with a lower version than the file's keeps the current table
	 * instead of raising the default downgrade exception.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	private void deleteOldDatabase(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL_VIDEO);
	}
	
    private void createDatabaseBySQL(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_LOCAL_VIDEO);
    }
    
    public List<VideoInfo> getLocalVideos () {
    	List<VideoInfo> result = new ArrayList<VideoInfo>();
    	SQLiteDatabase db = this.getReadableDatabase();
    	// The rows are ordered by id descending, so the most recently inserted row comes first.
    	// The MD5 column is not selected, so these objects carry no MD5.
    	Cursor cursor = db.query(TABLE_LOCAL_VIDEO, new String[] { KEY_ID, KEY_QUESTION_ID,
                KEY_COVER, KEY_VIDEO, KEY_UPDATE_TIME, KEY_VIDEO_TITLE, KEY_SCENE_ID }, null, null, null, null, KEY_ID + " DESC", null);
    	
    	// The count check guards the do-while below, whose body would otherwise read a row from an
    	// empty cursor.
    	if (cursor != null && cursor.getCount() > 0) {
    		VideoInfo videoInfo = null;
    		cursor.moveToFirst();
            do {
            	videoInfo = toVideoInfo(cursor); 
            	if(videoInfo != null) {
            		result.add(videoInfo);
            	}
            } while (cursor.moveToNext());
    	}
    	
    	if(cursor != null) {
    		cursor.close();
    	}
		return result;
    }
    
    /**
     * Returns the new row id after an insert, the number of rows changed after an update (1, since
     * the match is by primary key), or -1 when the input is rejected or the write fails. Passing
     * null opens the writable database and updates the newest row with the same MD5 if there is
     * one; passing a database always inserts.
     */
    public int insertOrUpdateLocalVideo(SQLiteDatabase db, VideoInfo videoInfo) {
    	int result = -1;
        // A null or empty video path, or a null cover path, saves nothing; an empty cover path is
        // accepted.
        if(videoInfo==null||videoInfo.getLocalVideoPath()==null||videoInfo.getLocalVideoPath().equals("")||videoInfo.getLocalCoverPath()==null){
            return result;
        }
    	
		ContentValues values = new ContentValues();
		values.put(KEY_COVER, videoInfo.getLocalCoverPath());
		values.put(KEY_VIDEO, videoInfo.getLocalVideoPath());
		// A question id of 0 or less is left out, so an inserted row gets NULL there and an
		// updated row keeps its old question id.
		if(videoInfo.getQuestionId()>0){
			values.put(KEY_QUESTION_ID, videoInfo.getQuestionId());
		}
		values.put(KEY_SCENE_ID, videoInfo.getSceneId());
		// This is the time the row was written, not when the file was made, and it is refreshed on
		// every update.
		values.put(KEY_UPDATE_TIME, System.currentTimeMillis());
		values.put(KEY_VIDEO_MD5, videoInfo.getVideoMd5());
        String title = "";
        // A non-null question name is stored as given. Otherwise the content of the question with
        // that id is stored, or an empty string when the id is 0 or less. Example: name null with
        // id 12 stores the content of question 12.
        if (videoInfo.getQuestionName() == null) {
            if (videoInfo.getQuestionId() > 0) {
                title = QuestionManager.getInstance().getQuestionById(videoInfo.getQuestionId()).getContent();
            }
            values.put(KEY_VIDEO_TITLE, title);
        }else{
            values.put(KEY_VIDEO_TITLE, videoInfo.getQuestionName());
        }

		if(db == null) {
			db = this.getWritableDatabase();
            // Matching is by MD5 only, so the same content saved under another path updates the
            // existing row's paths.
            VideoInfo exist_video = getLocalVideoByMd5(videoInfo.getVideoMd5());
            if(exist_video == null){
                // Insert row
                long id = db.insert(TABLE_LOCAL_VIDEO, null, values);
                if(id > -1) {
                    result = (int)id;
                }
            }else{
                int updatedRows = db.update(TABLE_LOCAL_VIDEO, values, KEY_ID + '=' + exist_video.getId(), null);
                if(updatedRows > 0) {
                    result = updatedRows;
                }
            }
		}else{
			// Insert row
            long id = db.insert(TABLE_LOCAL_VIDEO, null, values);
            if(id > -1) {
                result = (int)id;
            }
		}
    	
    	return result;
    }

    /**
     * When several rows share the MD5 (possible after an upgrade or an insert through a passed-in
     * database), the row with the highest id is returned. The result is null when none match.
     */
    public VideoInfo getLocalVideoByMd5(String md5) {
        VideoInfo result = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOCAL_VIDEO, new String[] { KEY_ID, KEY_QUESTION_ID,
                KEY_COVER, KEY_VIDEO, KEY_UPDATE_TIME, KEY_VIDEO_TITLE, KEY_SCENE_ID }, KEY_VIDEO_MD5 + "=?", new String[] { md5 }, null, null, KEY_ID + " DESC", null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = toVideoInfo(cursor);
        }

        if(cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Columns are looked up by name, so the cursor must include all seven read here;
     * getColumnIndex gives -1 for a missing one.
     */
    private VideoInfo toVideoInfo(Cursor cursor) {
		VideoInfo videoInfo = null;
		if(cursor == null) {
			return videoInfo;
		}
        videoInfo = new VideoInfo();
        videoInfo.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
        videoInfo.setLocalVideoPath(cursor.getString(cursor
                .getColumnIndex(KEY_VIDEO)));
        videoInfo.setLocalCoverPath(cursor.getString(cursor
                .getColumnIndex(KEY_COVER)));
        videoInfo.setQuestionId(cursor.getInt(cursor
                .getColumnIndex(KEY_QUESTION_ID)));
        videoInfo.setUploadTime(cursor.getLong(cursor
                .getColumnIndex(KEY_UPDATE_TIME)));
        videoInfo.setQuestionName(cursor.getString(cursor
                .getColumnIndex(KEY_VIDEO_TITLE)));
		videoInfo.setSceneId(cursor.getInt(cursor
				.getColumnIndex(KEY_SCENE_ID)));

		return videoInfo;
	}
    
    /**
     * Returns the row with this id, or null if there is none. The descending order has no effect
     * because ids are unique.
     */
    public VideoInfo getVideoInfo(int id){
    	VideoInfo result = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOCAL_VIDEO, new String[] { KEY_ID, KEY_QUESTION_ID,
                KEY_COVER, KEY_VIDEO, KEY_UPDATE_TIME, KEY_VIDEO_TITLE, KEY_SCENE_ID }, KEY_ID + "=?", new String[] { String.valueOf(id) }, null, null, KEY_ID + " DESC", null);

         if (cursor != null && cursor.getCount() > 0) {
             cursor.moveToFirst();
             result = toVideoInfo(cursor);
         }

         if(cursor != null) {
             cursor.close();
         }
        return result;
    }
    
    /**
     * Returns the number of rows removed: 1 when the id existed, 0 otherwise. The video and cover
     * files are not touched.
     */
    public int deleteLocalVideo(int id) {
        SQLiteDatabase db = this.getWritableDatabase(); 

        // delete row
        return db.delete(TABLE_LOCAL_VIDEO, KEY_ID + "=?", new String[] { String.valueOf(id) });
    }
    
    /**
     * Used only from onUpgrade, before the drop. It reads the version 1 columns, which have no
     * title or scene id, oldest first, so that the reinserted rows keep their order.
     */
    private List<VideoInfo> getLocalVideosVersion1 (SQLiteDatabase db) {
    	List<VideoInfo> result = new ArrayList<VideoInfo>();
    	
    	Cursor cursor = db.query(TABLE_LOCAL_VIDEO, new String[] { KEY_ID, KEY_QUESTION_ID,
                KEY_COVER, KEY_VIDEO, KEY_VIDEO_MD5, KEY_UPDATE_TIME }, null, null, null, null, KEY_ID + " ASC", null);
    	
    	if (cursor != null && cursor.getCount() > 0) {
    		VideoInfo videoInfo = null;
    		cursor.moveToFirst();
            do {
            	videoInfo = toVideoInfoVersion1(cursor); 
            	if(videoInfo != null) {
            		result.add(videoInfo);
            	}
            } while (cursor.moveToNext());
    	}
    	
    	if(cursor != null) {
    		cursor.close();
    	}
		return result;
    }
    
    /**
     * Version 2 columns add the title but still have no scene id. Also oldest first.
     */
    private List<VideoInfo> getLocalVideosVersion2 (SQLiteDatabase db) {
    	List<VideoInfo> result = new ArrayList<VideoInfo>();
    	
    	Cursor cursor = db.query(TABLE_LOCAL_VIDEO, new String[] { KEY_ID, KEY_QUESTION_ID,
                KEY_COVER, KEY_VIDEO, KEY_VIDEO_MD5, KEY_UPDATE_TIME, KEY_VIDEO_TITLE }, null, null, null, null, KEY_ID + " ASC", null);
    	
    	if (cursor != null && cursor.getCount() > 0) {
    		VideoInfo videoInfo = null;
    		cursor.moveToFirst();
            do {
            	videoInfo = toVideoInfoVersion2(cursor); 
            	if(videoInfo != null) {
            		result.add(videoInfo);
            	}
            } while (cursor.moveToNext());
    	}
    	
    	if(cursor != null) {
    		cursor.close();
    	}
		return result;
    }
    
    /**
     * Unlike toVideoInfo, this reads the MD5, so rows carried through an upgrade keep their MD5
     * for later matching. It leaves the scene id unset.
     */
    private VideoInfo toVideoInfoVersion1(Cursor cursor) {
		VideoInfo videoInfo = null;
		if(cursor == null) {
			return videoInfo;
		}
        videoInfo = new VideoInfo();
        videoInfo.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
        videoInfo.setLocalVideoPath(cursor.getString(cursor
                .getColumnIndex(KEY_VIDEO)));
        videoInfo.setLocalCoverPath(cursor.getString(cursor
                .getColumnIndex(KEY_COVER)));
        videoInfo.setQuestionId(cursor.getInt(cursor
                .getColumnIndex(KEY_QUESTION_ID)));
        videoInfo.setVideoMd5(cursor.getString(cursor
                .getColumnIndex(KEY_VIDEO_MD5)));
        videoInfo.setUploadTime(cursor.getLong(cursor
                .getColumnIndex(KEY_UPDATE_TIME)));
        
		return videoInfo;
	}
    
    /**
     * Maps the same fields as the version 1 mapping plus the title; the scene id stays unset.
     */
    private VideoInfo toVideoInfoVersion2(Cursor cursor) {
		VideoInfo videoInfo = null;
		if(cursor == null) {
			return videoInfo;
		}
        videoInfo = new VideoInfo();
        videoInfo.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
        videoInfo.setLocalVideoPath(cursor.getString(cursor
                .getColumnIndex(KEY_VIDEO)));
        videoInfo.setLocalCoverPath(cursor.getString(cursor
                .getColumnIndex(KEY_COVER)));
        videoInfo.setQuestionId(cursor.getInt(cursor
                .getColumnIndex(KEY_QUESTION_ID)));
        videoInfo.setVideoMd5(cursor.getString(cursor
                .getColumnIndex(KEY_VIDEO_MD5)));
        videoInfo.setUploadTime(cursor.getLong(cursor
                .getColumnIndex(KEY_UPDATE_TIME)));
        videoInfo.setQuestionName(cursor.getString(cursor
                .getColumnIndex(KEY_VIDEO_TITLE)));

		return videoInfo;
	}

}
