/*
 * Plain holder for one wager category. It has setters for every field but getters only for the
 * name, the icon URL and the punish string.
 */
package com.duowan.huanjuwan.app.beans;

/**
 * A wager category. punish holds its examples as "brief:description;brief:description".
 */
public class GamblePunishInfo {

	private int id = 0;
	private String name = null;
	private int type = 0;
	private String description = null;
	private String iconUrl = null;
	private int maxPlayers = 0;
	private String punish = null;

	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}
	/**
	 * Returned unparsed: entries are separated by ";", and each splits into brief and description
	 * at ":".
	 */
	public String getPunish() {
		return punish;
	}
	public void setPunish(String punish) {
		this.punish = punish;
	}
}
