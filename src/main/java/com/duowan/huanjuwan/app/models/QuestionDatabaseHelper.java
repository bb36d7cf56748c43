/*
 * Keeps the local question bank in SQLite. When no database file exists yet, the constructor
 * copies a prebuilt questions.db from the app assets into the database directory, and
 * SQLiteOpenHelper then opens that file. The update methods write server JSON into the topic,
 * question and topic_question tables, and each row replaces any existing row with the same id. The
 * read methods join questions to their topic links for paging, and rebuild Topic or Question beans
 * from cursor columns. The user_question and user_topic tables are created but never read or
 * written here.
 */
package com.duowan.huanjuwan.app.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.duowan.huanjuwan.app.beans.Question;
import com.duowan.huanjuwan.app.beans.Topic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "QuestionDatabaseHelper";
	private static final String DATABASE_NAME = "questions.db";
	//数据库版本号
	private static final int DATABASE_VERSION = 1;
	//官方用户ID
	private static final int OFFICIAL_USER_ID = -1;

	//表名
	private static final String TABLE_QUESTION = "question";
	private static final String TABLE_TOPIC = "topic";
	private static final String TABLE_TOPIC_QUESTION = "topic_question";
	private static final String TABLE_USER_QUESTION = "user_question";
	private static final String TABLE_USER_TOPIC = "user_topic";

	//字段名
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_ENABLE = "enable";
	private static final String COLUMN_USER_ID = "uid";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_UPDATE_TIME = "uptime";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_DESCRIPTION = "description";
	private static final String COLUMN_SELECTED = "selected";
	private static final String COLUMN_TOPIC_ID = "topic_id";
	private static final String COLUMN_QUESTION_ID = "question_id";

	/**
	 * These are every column createTopic reads, so any query whose cursor is passed to createTopic
	 * must select at least these.
	 */
	private static final String[] TOPIC_COLUMNS = new String[] { COLUMN_ID, COLUMN_USER_ID,
			COLUMN_ENABLE, COLUMN_NAME, COLUMN_DESCRIPTION, COLUMN_SELECTED, COLUMN_UPDATE_TIME };

	//创建话题表SQL
	private static final String CREATE_TABLE_TOPIC = "CREATE TABLE topic(" +
			"id INTEGER PRIMARY KEY," +
			"uid INTEGER," +
			"enable INTEGER," +
			"name TEXT," +
			"description TEXT," +
			"selected INTEGER," +
			"uptime INTEGER" +
			")";

	//创建问题表SQL
	private static final String CREATE_TABLE_QUESTION = "CREATE TABLE question(" +
			"id INTEGER PRIMARY KEY," +
			"uid INTEGER," +
			"enable INTEGER," +
			"name TEXT," +
			"type INTEGER," +
			"uptime INTEGER" +
			")";

	//创建话题问题表SQL
	private static final String CREATE_TABLE_TOPIC_QUESTION = "CREATE TABLE topic_question(" +
			"id INTEGER PRIMARY KEY," +
			"topic_id INTEGER," +
			"enable INTEGER," +
			"question_id INTEGER," +
			"uptime INTEGER" +
			")";

	//创建用户问题表SQL
	private static final String CREATE_TABLE_USER_QUESTION = "CREATE TABLE user_question(" +
			"id INTEGER PRIMARY KEY," +
			"uid INTEGER," +
			"question_id INTEGER," +
			"type INTEGER" +
			")";

	//创建用户话题SQL
	private static final String CREATE_TABLE_USER_TOPIC = "CREATE TABLE user_topic(" +
			"id INTEGER PRIMARY KEY," +
			"uid INTEGER," +
			"topic_id INTEGER," +
			"type INTEGER" +
			")";

	private Context mContext;

	public enum QuestionType {
		TRUTH(0),
		DARE(1);

		private QuestionType(int value) {
			this.value = value;
		}

		private int value;

		public int getValue() {
			return value;
		}
	}

	public enum SourceType {
		CUSTOM(0),
		FAVORITE(1);

		private SourceType(int value) {
			this.value = value;
		}

		private int value;

		public int getValue() {
			return value;
		}
	}

	/**
	 * YES is 1 and NO is 0, the same values createTopic tests when it reads the selected column as
	 * true or false.
	 */
	public enum Selected {
		YES(1),
		NO(0);

	    private Selected(int value) {
	    	this.value = value;
	    }

	    private int value;

	    public int getValue() {
	    	return value;
	    }
	}

	/**
	 * The asset copy runs synchronously on the calling thread, before any getReadableDatabase or
	 * getWritableDatabase call, so the helper later opens the copied file rather than a new one.
	 * If the copy throws, the error is only logged and construction continues.
	 */
	public QuestionDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context.getApplicationContext();
		if (!isExistDatabase()) {
			//拷贝数据库文件（在当前线程中同步执行）
			Runnable run = new Runnable() {

				@Override
				public void run() {
					try {
						copyExistDatabase();
					} catch (IOException e) {
						Log.e(TAG, "Error on copy database", e);
					}
				}

			};
			run.run();
		}
	}

	/**
	 * 判断数据库文件是否存在
	 * @return boolean 文件存在true
	 */
	private boolean isExistDatabase() {
		boolean isExist = false;
		// getDatabasePath gives the same path SQLiteOpenHelper uses for DATABASE_NAME, so a file
		// found here came either from an earlier copy or from an earlier open.
		File db = mContext.getDatabasePath(DATABASE_NAME);
		if (db.exists()) {
			isExist = true;
		}

		return isExist;
	}

	/**
	 * 将默认数据库文件从asset中拷贝到应用程序data目录下
	 * 
	 * @exception IOException
	 * */
	private void copyExistDatabase() throws IOException {
		//打开assets中数据库文件
		InputStream dbInput = mContext.getAssets().open(DATABASE_NAME);
		//获取data/data下路径并创建
		File dbFile = mContext.getDatabasePath(DATABASE_NAME);
		File dir = dbFile.getParentFile();
		// The database directory may not exist on a fresh install, and FileOutputStream does not
		// create missing parent folders.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		//检查文件是否存在，否则创建
		if (!dbFile.exists()) {
			dbFile.createNewFile();
		}
		

		//将assets中的数据库文件拷贝到data/data目录下
		OutputStream dbOutput = new FileOutputStream(dbFile);

		// The asset is copied in 1024-byte chunks until read returns -1. Only the bytes actually
		// read are written, so a final partial chunk of, say, 300 bytes is copied without stale
		// buffer contents.
		byte[] buffer = new byte[1024];
		for (;;) {
			int length = dbInput.read(buffer);
			if (length == -1)
				break;
			dbOutput.write(buffer, 0, length);
		}
		dbOutput.flush();
		dbOutput.close();
		dbInput.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the opened file has schema version 0, for example
		// when no asset copy was made; all five tables are then created empty.
		createDatabaseBySQL(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//当版本号更新时，重新覆盖数据库内容
		if (newVersion > oldVersion) {
			dropTablesBySQL(db);
			createDatabaseBySQL(db);
		}
	}

	/**
	 * 创建数据表
	 * */
	private void createDatabaseBySQL(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_QUESTION);
		db.execSQL(CREATE_TABLE_TOPIC);
		db.execSQL(CREATE_TABLE_TOPIC_QUESTION);
		db.execSQL(CREATE_TABLE_USER_QUESTION);
		db.execSQL(CREATE_TABLE_USER_TOPIC);
	}

	/**
	 * 删除数据表
	 * */
	private void dropTablesBySQL(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPIC);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPIC_QUESTION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_QUESTION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_TOPIC);
	}

	/**
	 * 插入主题话题问题信息
	 * @param json JSONArray
	 */
	public void updateTopics(JSONArray json) throws JSONException {
		// Each element goes to updateTopic, which does its own insert, so a JSONException on
		// element i leaves the elements before i already stored.
		if (json == null || json.length() == 0) {
			return;
		}

		for (int i = 0; i < json.length(); i++) {
			JSONObject obj = json.getJSONObject(i);
			updateTopic(obj);
		}
	}

	public void updateTopic(JSONObject obj) throws JSONException {
		if (obj == null) {
			return;
		}

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// A key is put only when it is present and not null; a missing key leaves that column out
		// of the insert.
		if (obj.has("id") && !obj.isNull("id")) {
			values.put(COLUMN_ID, obj.getInt("id"));
		}
		if (obj.has("uid") && !obj.isNull("uid")) {
			values.put(COLUMN_USER_ID, obj.getInt("uid"));
		}
		if (obj.has("enable") && !obj.isNull("enable")) {
			values.put(COLUMN_ENABLE, obj.getInt("enable"));
		}
		if (obj.has("name") && !obj.isNull("name")) {
			values.put(COLUMN_NAME, obj.getString("name"));
		}
		if (obj.has("description") && !obj.isNull("description")) {
			values.put(COLUMN_DESCRIPTION, obj.getString("description"));
		}
		if (obj.has("uptime") && !obj.isNull("uptime")) {
			values.put(COLUMN_UPDATE_TIME, obj.getLong("uptime"));
		}

		// Every write stores selected as 1, so a value set earlier through updateTopicSelected is
		// overwritten whenever this topic is written again.
		values.put(COLUMN_SELECTED, true);

		// CONFLICT_REPLACE deletes the existing row with the same id and inserts the new one, so
		// columns absent from the JSON become NULL instead of keeping their old values.
		db.insertWithOnConflict(TABLE_TOPIC, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateQuestions(JSONArray json) throws JSONException {
		if (json == null || json.length() == 0) {
			return;
		}

		// The same per-key rule as updateTopic applies, with one REPLACE per element. A
		// JSONException stops the loop, and the earlier elements stay stored.
		SQLiteDatabase db = getWritableDatabase();
		for (int i = 0; i < json.length(); i++) {
			ContentValues values = new ContentValues();
			JSONObject obj = json.getJSONObject(i);
			if (obj.has("id") && !obj.isNull("id")) {
				values.put(COLUMN_ID, obj.getInt("id"));
			}
			if (obj.has("uid") && !obj.isNull("uid")) {
				values.put(COLUMN_USER_ID, obj.getInt("uid"));
			}
			if (obj.has("enable") && !obj.isNull("enable")) {
				values.put(COLUMN_ENABLE, obj.getInt("enable"));
			}
			if (obj.has("name") && !obj.isNull("name")) {
				values.put(COLUMN_NAME, obj.getString("name"));
			}
			if (obj.has("type") && !obj.isNull("type")) {
				values.put(COLUMN_TYPE, obj.getInt("type"));
			}
			if (obj.has("uptime") && !obj.isNull("uptime")) {
				values.put(COLUMN_UPDATE_TIME, obj.getLong("uptime"));
			}

			db.insertWithOnConflict(TABLE_QUESTION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} 
	}

	public void updateTopicQuestions(JSONArray json) throws JSONException {
		if (json == null || json.length() == 0) {
			return;
		}

		SQLiteDatabase db = getWritableDatabase();
		for (int i = 0; i < json.length(); i++) {
			ContentValues values = new ContentValues();
			JSONObject obj = json.getJSONObject(i);
			if (obj.has("id") && !obj.isNull("id")) {
				values.put(COLUMN_ID, obj.getInt("id"));
			}
			// The server keys topicid and questionid fill the topic_id and question_id columns
			// that getQuestions joins on.
			if (obj.has("topicid") && !obj.isNull("topicid")) {
				values.put(COLUMN_TOPIC_ID, obj.getInt("topicid"));
			}
			if (obj.has("questionid") && !obj.isNull("questionid")) {
				values.put(COLUMN_QUESTION_ID, obj.getInt("questionid"));
			}
			if (obj.has("enable") && !obj.isNull("enable")) {
				values.put(COLUMN_ENABLE, obj.getInt("enable"));
			}
			if (obj.has("uptime") && !obj.isNull("uptime")) {
				values.put(COLUMN_UPDATE_TIME, obj.getLong("uptime"));
			}

			db.insertWithOnConflict(TABLE_TOPIC_QUESTION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * 通过特定条件查询问题列表
	 * @param topics 话题ID列表
	 * @param start 开始值
	 * @param size 数量
	 * @return Question List，无结果时为null
	 */
	public List<Question> getQuestions(List<Integer> topics, int start, int size) {
		List<Question> result = null;
		SQLiteDatabase db = getReadableDatabase();
		//关联查询问题基本信息
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT q.id as id, q.name as name ");
		sqlBuilder.append(" FROM question as q, topic_question as tq ");
		sqlBuilder.append(" WHERE q.id=tq.question_id ");
		sqlBuilder.append(" and tq.topic_id in ( ");
		// Ids are written straight into the SQL text, each followed by a comma, and deleteCharAt
		// then strips the comma after the last one. Example: topics [3, 7], start 20, size 20
		// gives "in ( 3,7 ) ... limit 20,20", which skips 20 rows and returns at most 20.
		for (Integer topicId : topics) {
			sqlBuilder.append(topicId);
			sqlBuilder.append(",");
		}
		sqlBuilder.deleteCharAt(sqlBuilder.length()-1);
		sqlBuilder.append(" )");
		// Both the question and its topic link must be enabled. Ordering by q.id gives successive
		// offsets a fixed row order to page through.
		sqlBuilder.append(" and q.enable=1 and tq.enable=1 ");
		sqlBuilder.append(" order by q.id ");
		sqlBuilder.append(" limit ");
		sqlBuilder.append(start);
		sqlBuilder.append(",");
		sqlBuilder.append(size);
		String sqlString = sqlBuilder.toString();

		Cursor cursor = db.rawQuery(sqlString, null);
		if (cursor != null && cursor.getCount() != 0) {
			result = new ArrayList<Question>();
			cursor.moveToFirst();
			do {
				Question item = new Question();
				item.setId(cursor.getInt(cursor.getColumnIndex("id")));
				String content = cursor.getString(cursor.getColumnIndex("name"));
				item.setContent(content);
				result.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		return result;
	}

	/**
	 * Returns the number of rows changed, which is 0 when no topic has this id. The boolean is
	 * stored as 1 or 0, matching createTopic's == 1 test.
	 */
	public int updateTopicSelected(int id, boolean selected) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_SELECTED, selected);
		return db.updateWithOnConflict(TABLE_TOPIC, values, COLUMN_ID + "=?", new String[] {String.valueOf(id)}, SQLiteDatabase.CONFLICT_ABORT);
	}

	public int updateTopicDisable(int id) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// Stores enable as 0, which drops the topic from the enabled-only getTopicList() and so
		// from QuestionManager.getSelectedTopics.
		values.put(COLUMN_ENABLE, false);
		return db.updateWithOnConflict(TABLE_TOPIC, values, COLUMN_ID + "=?", new String[] {String.valueOf(id)}, SQLiteDatabase.CONFLICT_ABORT);
	}

	/**
	 * Counts every topic row, enabled or not, so a table that holds only disabled topics is not
	 * empty.
	 */
	public boolean isTopicEmpty() {
		int count = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("Select id from " + TABLE_TOPIC, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		
		return count <= 0;
	}

	public Question getQuestionById(int id) {
		Question result = null;
		SQLiteDatabase db = getReadableDatabase();
		// Only id and name are selected, and the Question's content comes from name. Null is
		// returned when no row has this id.
		Cursor cursor = db.query(TABLE_QUESTION, new String[] {
			COLUMN_ID,
			COLUMN_NAME
		}, COLUMN_ID + "=?", new String[] {
			String.valueOf(id)
		}, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = new Question();
				result.setId(id);
				result.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
			}
			cursor.close();
		}
		return result;
	}

	public Topic getTopicById(int id) {
		Topic result = null;
		SQLiteDatabase db = getReadableDatabase();
		// Only id and uptime are read, so the returned Topic carries just those two fields; null
		// when the id is absent.
		Cursor cursor = db.query(TABLE_TOPIC, new String[] {
			COLUMN_ID,
			COLUMN_UPDATE_TIME
		}, COLUMN_ID + "=?", new String[] {
			String.valueOf(id)
		}, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = new Topic();
				result.setId(id);
				result.setUptime(cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATE_TIME)));
			}
			cursor.close();
		}

		return result;
	}

	public List<Topic> getTopicList(int[] topicsId) {
		List<Topic> topics = null;
		String selection = null;
		// A null or empty array leaves selection null, which queries every topic, disabled ones
		// included. Example: [4, 9] builds "id in (4,9)"; every id but the last gets a trailing
		// comma, and the last one closes the list.
		if (topicsId != null && topicsId.length > 0) {
			StringBuilder builder = new StringBuilder(COLUMN_ID).append(" in (");
			for (int i = 0; i < topicsId.length - 1; i++) {
				builder.append(String.valueOf(topicsId[i])).append(",");
			}
			builder.append(String.valueOf(topicsId[topicsId.length - 1]))
					.append(")");
			selection = builder.toString();
		}

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_TOPIC, TOPIC_COLUMNS, selection, null, null,
				null, null);
		// When no topic matches, the result is an empty list, not null.
		if (c != null) {
			topics = new ArrayList<Topic>();
			if (c.moveToFirst()) {
				do {
					Topic topic = createTopic(c);
					if (topic != null) {
						topics.add(topic);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return topics;
	}
	
	public List<Topic> getTopicList() {
		List<Topic> topics = null;
		SQLiteDatabase db = getReadableDatabase();
		// The first argument requests DISTINCT rows. Only topics with enable equal to 1 are
		// returned, whatever their selected flag.
		Cursor c = db.query(true, TABLE_TOPIC, TOPIC_COLUMNS, COLUMN_ENABLE + "=1", null, null, null, null, null);
		if (c != null) {
			topics = new ArrayList<Topic>();
			if (c.moveToFirst()) {
				do {
					Topic topic = createTopic(c);
					if (topic != null) {
						topics.add(topic);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return topics;
	}

	/**
	 * 根据数据指针初始化话题对象
	 * 
	 * @param c Cursor
	 *            数据指针，默认位置已设定好
	 * @return Topic 话题对象，可能为null
	 */
	private Topic createTopic(Cursor c) {
		// Columns are looked up by name, so the cursor must contain every column in TOPIC_COLUMNS
		// and already sit on a row. selected and enable become true only when stored as exactly 1.
		Topic topic = null;
		if (c == null) {
			return topic;
		}

		topic = new Topic();
		topic.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
		topic.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
		topic.setDescription(c.getString(c.getColumnIndex(COLUMN_DESCRIPTION)));
		topic.setSelected(c.getInt(c.getColumnIndex(COLUMN_SELECTED)) == 1);
		topic.setUptime(c.getLong(c.getColumnIndex(COLUMN_UPDATE_TIME)));
		topic.setEnabled(c.getInt(c.getColumnIndex(COLUMN_ENABLE)) == 1);
		topic.setUserId(c.getInt(c.getColumnIndex(COLUMN_USER_ID)));
		
		return topic;
	}

}
