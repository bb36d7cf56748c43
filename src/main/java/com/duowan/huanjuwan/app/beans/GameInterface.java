/*
 * Common view of a game: its id, name and a type code.
 */
package com.duowan.huanjuwan.app.beans;

public interface GameInterface {

	public static int LOCAL_GAME_TYPE = 0;
	public static int OFFLINE_GAME_TYPE = 1;
	
	int getGameId();
	
	String getGameName();
	
	int getGameType();
}
