/*
 * Describes a game that ships with the app, with the intent action and start parameter that launch
 * it plus its name, icon resource, description and suitFor text. It implements GameInterface, so
 * it can share one list with OfflineGameInfo and answer the common id, name and type queries from
 * its own fields.
 */
package com.duowan.huanjuwan.app.beans;

/**
 * A game built into the app, started through its intent action with the start param as extra.
 */
public class LocalGameInfo implements GameInterface {

	private int id = 0;
	private String intentFilterName = null;
	private int startParam = 0;
	private String name = null;
	private int iconRes = 0;
	private String description = null;
	private String suitFor = null;

	public void setId(int id) {
		this.id = id;
	}
	public String getIntentFilterName() {
		return intentFilterName;
	}
	public void setIntentFilterName(String intentFilterName) {
		this.intentFilterName = intentFilterName;
	}
	public int getStartParam() {
		return startParam;
	}
	public void setStartParam(int startParam) {
		this.startParam = startParam;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getIconRes() {
		return iconRes;
	}
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getSuitFor() {
		return suitFor;
	}
	public void setSuitFor(String suitFor) {
		this.suitFor = suitFor;
	}

	@Override
	public int getGameId() {
		// Returns the same value that setId stored.
		return id;
	}
	@Override
	public String getGameName() {
		return name;
	}
	@Override
	public int getGameType() {
		// A constant, so a mixed list can tell this kind apart from OfflineGameInfo without an
		// instanceof check.
		return LOCAL_GAME_TYPE;
	}
}
