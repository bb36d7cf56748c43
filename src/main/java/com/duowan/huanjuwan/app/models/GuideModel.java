/*
 * Lazily created singleton that stores three booleans, one for each of the square, game and punish
 * pages, in a private SharedPreferences file. Each hasVisited getter returns false until the
 * matching visited method has stored true. No method here sets a flag back to false.
 */
package com.duowan.huanjuwan.app.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.duowan.huanjuwan.app.HuanjuwanApplication;

public class GuideModel {
	private SharedPreferences mShared = null;
	
	private static final String GUIDE_SHARE_PREF = "guideSharedPref";
	private static final String KEY_SQUARE_GUIDE = "squareGuide";
	private static final String KEY_GAME_GUIDE = "gameGuide";
	private static final String KEY_PUNISH_GUIDE = "punishGuide";
	
	private GuideModel() {
		mShared = HuanjuwanApplication.getAppContext()
				.getSharedPreferences(GUIDE_SHARE_PREF, Context.MODE_PRIVATE);
	}
	
	private static GuideModel mInstance = null;
	
	public synchronized static GuideModel getInstance() {
		if (mInstance == null) {
			mInstance = new GuideModel();
		}
		return mInstance;
	}
	
	public boolean hasVisitedSquarePage() {
		return mShared.getBoolean(KEY_SQUARE_GUIDE, false);
	}
	
	/**
	 * commit writes synchronously and returns whether it succeeded; that result is ignored here
	 * and in the two methods below.
	 */
	public void visitedSquarePage() {
		Editor editor = mShared.edit();
		editor.putBoolean(KEY_SQUARE_GUIDE, true);
		editor.commit();
	}
	
	public boolean hasVisitedGamePage() {
		return mShared.getBoolean(KEY_GAME_GUIDE, false);
	}
	
	public void visitedGamePage() {
		Editor editor = mShared.edit();
		editor.putBoolean(KEY_GAME_GUIDE, true);
		editor.commit();
	}
	
	public boolean hasVisitedPunishPage() {
		return mShared.getBoolean(KEY_PUNISH_GUIDE, false);
	}
	
	public void visitedPunishPage() {
		Editor editor = mShared.edit();
		editor.putBoolean(KEY_PUNISH_GUIDE, true);
		editor.commit();
	}

}
