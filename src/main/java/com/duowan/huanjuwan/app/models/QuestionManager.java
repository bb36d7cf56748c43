/*
 * Wraps one shared QuestionDatabaseHelper behind a lazily created singleton and turns its paged
 * queries into random question packs. getQuestions keeps a cache list and an offset into the
 * ordered query result. It tops the cache up one page at a time and draws from it, and reset
 * clears both. The JSON methods act on a server response only when its status is 200. The time of
 * the last topic check lives in default shared preferences and is compared against a 24-hour
 * window.
 */
package com.duowan.huanjuwan.app.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.duowan.huanjuwan.app.HuanjuwanApplication;
import com.duowan.huanjuwan.app.beans.Question;
import com.duowan.huanjuwan.app.beans.QuestionPack;
import com.duowan.huanjuwan.app.beans.Topic;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionManager {

	private static final String TAG = "QuestionManager";
	private static final int DEFAULT_PAGE_SIZE = 20;
	private static final int DEFAULT_CANDIDATE_SIZE = 5;
	private static final String KEY_TOPIC_CHECK_DATETIME = "topicCheck";

	private static QuestionManager mInstance;
	private static QuestionDatabaseHelper mDatabaseHelper;
	private Context mContext;
	private int mSize = DEFAULT_PAGE_SIZE;
	/**
	 * mIndex is the offset of the next page and grows by the rows actually fetched; mSize is the
	 * page size passed as the limit.
	 */
	private int mIndex = 0;
	private List<Question> mCacheList;
	private Random mRandom;

	private QuestionManager() {
		mContext = HuanjuwanApplication.getAppContext();
		mDatabaseHelper = new QuestionDatabaseHelper(mContext);
		mCacheList = new ArrayList<Question>();
		mRandom = new Random(System.currentTimeMillis());
	}

	/**
	 * Synchronized so two threads cannot both see null and each build an instance with its own
	 * helper and cache.
	 */
	public static synchronized QuestionManager getInstance() {
		if (null == mInstance) {
			mInstance = new QuestionManager();
		}
		return mInstance;
	}

	/**
	 * 添加话题
	 * @return boolean true 添加成功 false 添加失败
	 */
	public boolean addTopic() {

		return false;
	}

	/**
	 * 删除话题
	 * @return boolean true false
	 */
	public boolean deleteTopic() {

		return false;
	}

	/**
	 * 获取抽取的问题信息
	 * @param topics 话题ID数组
	 * @return QuestionPack 用于游戏页面显示的对象，无题目时为null
	 */
	public QuestionPack getQuestions(List<Integer> topics) {
		QuestionPack result = null;

		//从数据库查询题目列表，缓存起来
		//仅在缓存中题目数量小于选中题目+竞争题目总数
		//时执行数据库查询操作
		if ((mCacheList.size()) < (1 + DEFAULT_CANDIDATE_SIZE)) {
			List<Question> newQuestions = mDatabaseHelper.getQuestions(topics, mIndex, mSize);
			if (newQuestions == null || newQuestions.size() == 0) {
				// If the page from offset 0 is empty, here or on the retry below, the topics have no
				// questions and the result is null.
				if (mIndex == 0) {
					return result;
				} else {
					//当数据库无法查询到符合条件的题目时，重置查询参数，重新查询
					mIndex = 0;
					newQuestions = mDatabaseHelper.getQuestions(topics, mIndex, mSize);
					if (newQuestions == null) {
						return result;
					}
				}
			}

			for (Question item : newQuestions) {
				mCacheList.add(item);
			}
			// Advancing by the rows returned means a short last page, such as 7 rows at offset 40,
			// sets the offset to 47; the next read there comes back empty and triggers the return
			// to 0.
			mIndex = mIndex + newQuestions.size();
		}

		//从缓存中取出竞争问题
		result = new QuestionPack();
		// One question is removed at random as the selection, then up to five more as candidates,
		// so no question repeats within a pack. Example: 3 cached plus a page of 20 makes 23, and
		// 17 remain after the draw.
		result.setSelected(mCacheList.remove(mRandom.nextInt(mCacheList.size())));
		int candidateSize = DEFAULT_CANDIDATE_SIZE;
		if (mCacheList.size() < DEFAULT_CANDIDATE_SIZE) {
			candidateSize = mCacheList.size();
		}
		for (int i = 0; i < candidateSize; i++) {
			result.addCandidate(mCacheList.remove(mRandom.nextInt(mCacheList.size())));
		}
		return result;
	}

	/**
	 * 根据服务器返回的JsonObject对象
	 * 保存最新的话题问题列表信息到数据库
	 * @param json JSONObject
	 * @exception JSONException JSON解析异常
	 */
	public void insertDataToDB(final JSONObject json) throws JSONException {
		// The topic, its questions and their topic links are written in that order, and each key
		// is optional. A JSONException at any step leaves the earlier steps stored.
		if (json.has("topic")) {
			mDatabaseHelper.updateTopic(json.getJSONObject("topic"));
		}

		if (json.has("questions")) {
			mDatabaseHelper.updateQuestions(json.getJSONArray("questions"));
		}

		if (json.has("topicQuestions")) {
			mDatabaseHelper.updateTopicQuestions(json.getJSONArray("topicQuestions"));
		}
	}

	/**
	 * 通过问题ID精确查询问题信息
	 * @param id 问题ID
	 * @return Question
	 */
	public Question getQuestionById(int id) {
		return mDatabaseHelper.getQuestionById(id);
	}

	/**
	 * 通过ID查找话题
	 * @param id 话题ID
	 * @return Topic 查找到的话题对象，可能为null
	 */
	public Topic getTopicById(int id) {
		return mDatabaseHelper.getTopicById(id);
	}

	public void reset() {
		mCacheList.clear();
		mIndex = 0;
		mSize = DEFAULT_PAGE_SIZE;
	}

	/**
	 * 解析话题更新列表
	 * @param topicsResult JSONObject
	 * @return List<Topic>
	 */
	public List<Topic> parseTopicList(JSONObject topicsResult) {
		List<Topic> result = new ArrayList<Topic>();
		try {
			// Only id and uptime are copied into each Topic. On a JSON error the error is logged
			// and the topics parsed before it are still returned.
			if (topicsResult.has("status")
					&& topicsResult.getInt("status") == HttpURLConnection.HTTP_OK) {
				if (topicsResult.has("data") && !topicsResult.isNull("data")) {
					JSONArray array = topicsResult.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject info = array.getJSONObject(i);
						Topic topic = new Topic();
						if (info.has("id")) {
							topic.setId(info.getInt("id"));
						}
						if (info.has("uptime")) {
							topic.setUptime(info.getLong("uptime"));
						}

						result.add(topic);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parse json string", e);
		}

		return result;
	}

	/**
	 * 格式化获取当前话题问题更新情况URL
	 * @param id 话题ID
	 * @param uptime 当前话题最后更新时间
	 * @return String
	 */
	public String getUpdateUrlString(int id, long uptime) {
		// The topic id and its last update time are substituted as strings, in that order, into
		// the TOPIC_UPDATE_API format string.
		return String.format(HuanjuwanAPI.TOPIC_UPDATE_API, String.valueOf(id), String.valueOf(uptime));
	}

	/**
	 * 更新话题问题信息
	 * @param topicsResult JSONObject
	 */
	public void updateTopicQuestion(JSONObject topicsResult) {
		try {
			if (topicsResult.has("status")
					&& topicsResult.getInt("status") == HttpURLConnection.HTTP_OK) {
				if (topicsResult.has("data") && !topicsResult.isNull("data")) {
					JSONObject data = topicsResult.getJSONObject("data");
					insertDataToDB(data);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parse json string", e);
		}
	}

	/**
	 * 保存话题设置
	 * @param topicId 话题ID
	 * @param selected 是否选中
	 */
	public int saveTopicSetting(int topicId, boolean selected) {
		return mDatabaseHelper.updateTopicSelected(topicId, selected);
	}

	/**
	 * 禁用话题
	 * @param topicId 话题ID
	 */
	public int disableTopic(int topicId) {
		return mDatabaseHelper.updateTopicDisable(topicId);
	}

	/**
	 * 获取数据库中话题列表
	 * @return List<Topic>
	 */
	public List<Topic> getTopicList() {
		return mDatabaseHelper.getTopicList();
	}

	/**
	 * 根据话题ID获取推荐话题
	 * @param topicsId String 话题ID字符串，逗号分隔
	 * @return List<Topic>
	 */
	public List<Topic> getTopicList(String topicsId) {
		// Example: "3, 7,,x,9" yields 3 and 7. Blank pieces are skipped, and the
		// NumberFormatException on "x" ends the loop, so 9 is dropped too. If no id survives, ids
		// stays null and the helper returns every topic.
		String[] params = topicsId.split(",");
		List<Integer> idsList = new ArrayList<Integer>();
		try {
			for (String s : params) {
				s = s.trim();
				if (!s.equals("")) {
					idsList.add(Integer.valueOf(s));
				}
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "Error on string convert to number.", e);
		}

		int[] ids = null;
		if (idsList.size() > 0) {
			ids = new int[idsList.size()];
			for (int i = 0; i < idsList.size(); i++) {
				ids[i] = idsList.get(i);
			}
		}

		return mDatabaseHelper.getTopicList(ids);
	}

	public List<Integer> getSelectedTopics() {
		List<Integer> result = new LinkedList<Integer>();
		// The list comes from the enabled-only query, so a topic must be both enabled and selected
		// to be returned.
		List<Topic> topics = mDatabaseHelper.getTopicList();
		for (Topic item : topics) {
			if (item == null) {
				continue;
			} else if (item.isSelected() && item.isEnabled()) {
				result.add(item.getId());
			}
		}

		return result;
	}

	/**
	 * 检查24小时内是否已经更新过话题
	 * @return boolean
	 */
	public boolean hasCheckedIn24H() {
		long today = System.currentTimeMillis();
		long lastUpdateDate = getCheckedDatetime();

		// 24 * 3600 * 1000 is 86,400,000 ms, which fits in an int. With no saved time the default
		// 0 makes the difference large, so the first call returns false.
		return ((today - lastUpdateDate) < (24 * 3600 * 1000));
	}

	/**
	 * 获取上次更新话题时间
	 * @return long
	 */
	private long getCheckedDatetime() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getLong(KEY_TOPIC_CHECK_DATETIME, 0l);
	}

	/**
	 * 保存本次检查时间
	 */
	public void saveCheckedInfo() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(KEY_TOPIC_CHECK_DATETIME, System.currentTimeMillis());
		editor.commit();
	}

}
