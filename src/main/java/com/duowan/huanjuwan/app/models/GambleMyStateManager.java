/*
 * Lazily created singleton that loads the helper's whole table into an in-memory map once, at
 * construction, and then answers lookups from that map. Keys and values are the string forms of
 * the gamble id and the update time. isShowNotification and updateDatabase write to the map and
 * the database together, so the two stay in step as long as all writes go through this class.
 */
package com.duowan.huanjuwan.app.models;

import android.content.Context;

import com.duowan.huanjuwan.app.HuanjuwanApplication;

import java.util.Map;

public class GambleMyStateManager {
	
	private static final String TAG = "GambleMyStateManager";
	
	private Map<String, String> mGambleInfoMap = null;
	private GambleMyStateHelper mDBHelper = null;
	private Context mContext = null;
	
	private static GambleMyStateManager mInstance = null;
	
	private GambleMyStateManager() {
		mContext = HuanjuwanApplication.getAppContext();
		mDBHelper = new GambleMyStateHelper(mContext);
		mGambleInfoMap = mDBHelper.getGambleMap();
	}
	
	public synchronized static GambleMyStateManager getInstance() {
		if (mInstance == null) {
			mInstance = new GambleMyStateManager();
		}
		return mInstance;
	}
	
	/**
	 * Empties the database and the cached map.
	 */
	public int resetDatabase() {
		mGambleInfoMap.clear();
		return mDBHelper.resetDatabase();
	}
	
	/**
	 * Returns the cached map itself, so edits by the caller change what this manager sees without
	 * touching the database.
	 */
	public Map<String, String> getMyGambleInfoMap() {
		return mGambleInfoMap;
	}
	
	/**
	 * True only for an id that is already known and has a different stored time. An unknown id is
	 * recorded and gives false. Example: (5,100) first gives false and stores "100"; (5,200) then
	 * gives true but keeps "100" until updateDatabase runs.
	 */
	public boolean isShowNotification(int gambleId, long updateTime) {
		boolean ret = false;
		String idStr = String.valueOf(gambleId);
		String updateStr = String.valueOf(updateTime);
		if (mGambleInfoMap.containsKey(idStr)) {
			if (!updateStr.equals(mGambleInfoMap.get(idStr))) {
				ret = true;
			}
		} else {
			mGambleInfoMap.put(idStr, String.valueOf(updateTime));
			mDBHelper.insertOrUpdateMyGamble(gambleId, updateTime);
		}
		return ret;
	}
	
	public void updateDatabase(int gambleId, long updateTime) {
		String idStr = String.valueOf(gambleId);
		String updateStr = String.valueOf(updateTime);
		// Writes only when the id is absent or its time differs, which avoids redundant database
		// writes.
		if (!(mGambleInfoMap.containsKey(idStr) && updateStr.equals(mGambleInfoMap.get(idStr)))) {
			mGambleInfoMap.put(String.valueOf(gambleId), String.valueOf(updateTime));
			mDBHelper.insertOrUpdateMyGamble(gambleId, updateTime);
		} 
	}

}
