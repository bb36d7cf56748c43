package com.duowan.huanjuwan.app.beans;

/**
 * A punishment photo of a bet with the name and avatar of the user it shows.
 */
public class PunishImageInfo {

	private String userName = null;
	private String icon = null;
	private String punishUrl = null;

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getPunishUrl() {
		return punishUrl;
	}
	public void setPunishUrl(String punishUrl) {
		this.punishUrl = punishUrl;
	}
}
