package com.duowan.huanjuwan.app.beans;

import java.io.Serializable;

/**
 * A user who joined a bet: nickname and avatar URL.
 */
public class GamblePlayer implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name = null;
	private String userIconUrl = null;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUserIconUrl() {
		return userIconUrl;
	}
	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}
}
