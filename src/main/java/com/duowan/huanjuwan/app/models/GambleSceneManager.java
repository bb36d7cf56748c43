/*
 * Lazily created singleton that holds a single GambleInfo. Each setter copies one value into that
 * GambleInfo as the user enters it, and getGambleInfo hands out the same object.
 */
package com.duowan.huanjuwan.app.models;

import com.duowan.huanjuwan.app.beans.GambleInfo;

/**
 * 这个类存储创建赌局时候用户输入的赌局信息
 */

public class GambleSceneManager {
	
	private static final String TAG = "GambleSceneManager";
	
	private static GambleSceneManager mGambleSceneManager = null;
	/**
	 * Assigned only in the constructor and never replaced, so any reference returned by
	 * getGambleInfo stays the live object after later setters or clear.
	 */
	private GambleInfo mGambleInfo = null;
	
	private GambleSceneManager () {
		mGambleInfo = new GambleInfo();
	}
	
	public synchronized static GambleSceneManager getInstance() {
		if (mGambleSceneManager == null) {
			mGambleSceneManager = new GambleSceneManager();
		}
		return mGambleSceneManager;
	}
	
	public GambleInfo getGambleInfo() {
		return mGambleInfo;
	}
	
	public void setGambleName(String name) {
		mGambleInfo.setName(name);
	}
	
	public void setGambleOption(String option) {
		mGambleInfo.setOption(option);
	}
	
	public void setGambleDeadline(long deadline) {
		mGambleInfo.setDeadline(deadline);
	}
	
	/**
	 * This overload fills separate day and hour fields and leaves the long deadline set by the
	 * other overload untouched.
	 */
	public void setGambleDeadline(int day, int hour) {
		mGambleInfo.setDeadlineDay(day);
		mGambleInfo.setDeadlineHour(hour);
	}
	
	public void setGambleResult(String result) {
		mGambleInfo.setResultContent(result);
	}
	
	public void setGambleCreatorId(String creatorId) {
		mGambleInfo.setCreatorId(creatorId);
	}
	
	public void setGamblePunishType(int type) {
		mGambleInfo.setPunishType(type);
	}
	
	public void setGambleQuestionType(int type) {
		mGambleInfo.setType(type);
	}
	
	public void setGambleMaxPlayer(int num) {
		mGambleInfo.setMaxPlayer(num);
	}
	
	public void setGambleShareUrl(String shareUrl) {
		mGambleInfo.setShareUrl(shareUrl);
	}
	
	/**
	 * Resets the existing object through GambleInfo.clear rather than creating a new one, so
	 * references already handed out see the reset.
	 */
	public void clear() {
		mGambleInfo.clear();
	}

}
