/*
 * Lazily created singleton catalog of games from two sources. The first is the fixed GameList
 * table, parsed into LocalGameInfo records. The second is the offline games list from
 * OfflineDataManager. Both are kept in maps keyed by the id as a string. Lookups return titles,
 * icons and, for local games, an Intent that launches them. getGameIdList filters a
 * comma-separated id string against one of the two catalogs.
 */
package com.duowan.huanjuwan.app.models;

import android.content.Intent;

import com.duowan.huanjuwan.app.R;
import com.duowan.huanjuwan.app.beans.LocalGameInfo;
import com.duowan.huanjuwan.app.beans.OfflineGameInfo;
import com.duowan.huanjuwan.app.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameManager {
	
	private static final String TAG = "GameManager";
	
	/**
	 * Stride of GameList: each game takes 7 consecutive entries, which are id, intent action,
	 * start parameter, name, icon resource, description and player-count text.
	 */
	static final int ITEM_NUM = 7;
	
	private static final int whoisspyIconRes = R.drawable.who_is_spy;
	private static final int bitingsharkIconRes = R.drawable.shark;
	private static final int truthdareIconRes = R.drawable.truth_dare;
	private static final int catanddogIconRes = R.drawable.cat_vs_dog;
	/**
	 * A new game needs all seven entries in this order, and the array length must stay a multiple
	 * of ITEM_NUM, or the constructor's GameList[i + 6] runs past the end. Icon resource ids are
	 * stored as strings and parsed back with Integer.valueOf.
	 */
	private static final String[] GameList = { 
		 "3", "com.duowan.huanjuwan.huanjuwangame.startwhoisspy", String.valueOf(3), "谁是卧底", String.valueOf(whoisspyIconRes), "经典多人游戏，题目绝对劲爆", "适合4-12人",
		 "2", "com.duowan.huanjuwan.huanjuwangame.startbitingshark", String.valueOf(2), "鲨鱼咬咬咬", String.valueOf(bitingsharkIconRes), "儿时流行的小玩具，小心被咬哦", "适合2人以上",
		 "6", "com.duowan.huanjuwan.app.punish", String.valueOf(0), "真心话大冒险", String.valueOf(truthdareIconRes), "刹那心动，慢慢叩开ta的心扉", "适合2人以上",
		 "4", "com.duowan.huanjuwan.huanjuwangame.startwrestling", String.valueOf(4), "喵星人vs汪星人", String.valueOf(catanddogIconRes), "喵喵喵，汪汪汪，Fighting！", "2人对战"};
	
	private static GameManager gameManagerInstance = null;
	private Map<String, LocalGameInfo> localGameInfoList = null;
	private Map<String, OfflineGameInfo> offlineGameList = null;
	
	private GameManager() {
		localGameInfoList = new HashMap<String, LocalGameInfo>();
		offlineGameList = new HashMap<String, OfflineGameInfo>();
		// i takes the values 0, 7, 14 and 21, so the local games are built with ids 3, 2, 6 and 4.
		for (int i = 0; i < GameList.length; i = i + ITEM_NUM) {
			LocalGameInfo info = new LocalGameInfo();
			info.setId(Integer.valueOf(GameList[i]));
			info.setIntentFilterName(GameList[i + 1]);
			info.setStartParam(Integer.valueOf(GameList[i + 2]));
			info.setName(GameList[i + 3]);
			info.setIconRes(Integer.valueOf(GameList[i + 4]));
			info.setDescription(GameList[i + 5]);
			info.setSuitFor(GameList[i + 6]);
			localGameInfoList.put(GameList[i], info);
		}
		// The offline id set is fixed when the singleton is built; a null list leaves the offline
		// map empty.
		List<OfflineGameInfo> offlineGames = OfflineDataManager.getInstance().getOfflineGamesList();
		if (offlineGames != null) {
			for (OfflineGameInfo info : offlineGames) {
				offlineGameList.put(String.valueOf(info.getId()), info);
			}
		}
	}
	
	public synchronized static GameManager getInstance() {
		if (gameManagerInstance == null) {
			gameManagerInstance = new GameManager();
		}
		return gameManagerInstance;
	}

	public LocalGameInfo getLocalGameInfo(String localGameId) {
		return localGameInfoList.get(localGameId);
	}
	
	public OfflineGameInfo getOfflineGameInfo(String offlineGameId) {
		return offlineGameList.get(offlineGameId);
	}
	
	public List<String> getAllLocalGameIdList() {
		List<String> idList = new ArrayList<String>();
		// Ids come back in table order, "3", "2", "6", "4", which HashMap key iteration would not
		// guarantee.
		for (int i = 0; i < GameList.length; i = i + ITEM_NUM) {
			idList.add(GameList[i]);
		}
		return idList;
	}
	
	/**
	 * Example: " 3, 9,,2" with gameType 0 gives ["3","2"]. Blank and unknown ids are dropped.
	 * Order and duplicates are kept. A null or empty input gives an empty list.
	 */
	public static List<String> getGameIdList(String gamesId, int gameType) {
		List<String> idList = new ArrayList<String>();
		if (gamesId != null && !gamesId.equals("")) {
    		String[] ids = gamesId.split(",");
    		GameManager gameManager = GameManager.getInstance();
    		for (String s : ids) {
    			s = s.trim();
    			if (!s.equals("")) {
    				// 0 selects local games, anything else offline games
    				if (gameType == 0) {
    					if (gameManager.hasTheLocalGameId(s)) {
    						idList.add(s);
    					}
    				} else {
    					if (gameManager.hasTheOfflineGameId(s)) {
    						idList.add(s);
    					}
    				}
    			}
    		}
    	}
    	return idList;
	}
	
	/**
	 * gameId must be a local id, because info is dereferenced without a check. The start parameter
	 * goes in the "gameType" extra, and FLAG_ACTIVITY_CLEAR_TOP is set.
	 */
	public Intent getLocalGameIntent(String gameId) {
		Utils.LogDebug(TAG, "gameId ======> " + gameId);
		Intent intent;
		LocalGameInfo info = localGameInfoList.get(gameId);
		
		intent = new Intent(info.getIntentFilterName());
		intent.putExtra("gameType", info.getStartParam());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		return intent;
	}
	
	/**
	 * Null or empty ids give ""; any other id must exist in the local map, because info is
	 * dereferenced.
	 */
	public String getLocalGameTitle(String gameId) {
		String gameName = "";
		if (gameId != null && !gameId.equals("")) {
    		LocalGameInfo info = localGameInfoList.get(gameId);
    		gameName = info.getName();
    	}
		return gameName;
	}
	
	public String getOfflineGameTitle(String gameId) {
		String gameName = "";
		if (gameId != null && !gameId.equals("")) {
    		OfflineGameInfo info = offlineGameList.get(gameId);
    		gameName = info.getName();
    	}
		return gameName;
	}
	
	/**
	 * gameId must exist in the local map; there is no null check on info.
	 */
	public int getLocalGameIcon(String gameId) {
		LocalGameInfo info = localGameInfoList.get(gameId);
		return info.getIconRes();
	}
	
	/**
	 * gameId must exist in the offline map; there is no null check on info.
	 */
	public String getOfflineGameIconUrl(String gameId) {
		OfflineGameInfo info = offlineGameList.get(gameId);
		return info.getIconUrl();
	}
	
	public boolean hasTheLocalGameId(String gameId) {
		return localGameInfoList.containsKey(gameId);
	}
	
	public boolean hasTheOfflineGameId(String gameId) {
		return offlineGameList.containsKey(gameId);
	}
}
