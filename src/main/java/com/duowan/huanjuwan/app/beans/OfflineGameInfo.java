/*
 * Plain holder, with no checks, for a game's id, name, enable value, icon and picture URLs,
 * description and suitfor text. As a GameInterface it reports its id and name directly and always
 * returns OFFLINE_GAME_TYPE, so code handling mixed lists can branch on the type.
 */
package com.duowan.huanjuwan.app.beans;

/**
 * A game played away from the phone, as the server and the offline database describe it.
 */
public class OfflineGameInfo implements GameInterface {

	private int id = 0;
	private String name = null;
	private int enable = 0;
	private String iconUrl = null;
	private String picUrl = null;
	private String description = null;
	private String suitfor = null;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getEnable() {
		// Returned exactly as stored; this class gives the number no meaning of its own.
		return enable;
	}
	public void setEnable(int enable) {
		this.enable = enable;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getSuitfor() {
		return suitfor;
	}
	public void setSuitfor(String suitfor) {
		this.suitfor = suitfor;
	}

	@Override
	public int getGameId() {
		// The same id as getId, exposed through the shared interface.
		return id;
	}
	@Override
	public String getGameName() {
		return name;
	}
	@Override
	public int getGameType() {
		return OFFLINE_GAME_TYPE;
	}
}
