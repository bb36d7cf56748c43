/*
 * Plain data holder for one scene: display texts, icon, background and result-picture fields, the
 * games, offline games and topics tied to it, a punish type and an update time. The related game,
 * offline-game and topic lists are each kept as one String and are not parsed here. Setters store
 * values as given, except the String form of setBgColor, which parses its input.
 */
package com.duowan.huanjuwan.app.beans;

import android.graphics.Color;

public class SceneInfo {
    static private final String TAG = "SceneInfo";
    private int id = 0;             // ID
    /**
     * order and punishType default to -1; id and updateTime default to 0.
     */
    private int order = -1;           // 排序
    private String name = null;     // 项目名称
    private String description = null;   // 项目描述
    private String hint = null;       // 项目游戏提示
    private String iconUrl = null;      // 项目图标
    private String resultDescription = null;   // 项目结果描述
    private String games = null;           // 项目关联的游戏ID列表
    private String offlineGames = null;  // 项目关联的线下游戏ID列表
    private String topics = null;          // 项目关联的题目
    private int    punishType = -1;       // 用户输掉游戏的惩罚类型
    private long    updateTime = 0;         // 项目最后更新时间
    /**
     * Has no initializer, so it is 0 until set; as an ARGB colour int, that is fully transparent.
     */
    private int    bgColor;              // 项目背景颜色
    private String bgUrl = null;         // 项目背景url
    private String retPic=null;
    public int getId() {
        return id;
    }
    public void setId(int sceneId) {
        this.id = sceneId;
    }
    public int getOrder() {
        return order;
    }
    public void setOrder(int sceneOrder) {
        this.order = sceneOrder;
    }
    public String getName() {
        return name;
    }
    public void setName(String sceneName) {
        this.name = sceneName;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String sceneDescribe) {
        this.description = sceneDescribe;
    }
    public String getHint() {
        return hint;
    }
    public void setHint(String sceneGameHint) {
        this.hint = sceneGameHint;
    }
    public String getIconUrl() {
        return iconUrl;
    }
    public void setIconUrl(String sceneIconUrl) {
        this.iconUrl = sceneIconUrl;
    }
    public int getBgColor() {
        return bgColor;
    }
    public void setBgColor(int sceneBgColor) {
        this.bgColor = sceneBgColor;
    }
    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException otherwise, leaving bgColor unchanged. "#FF0000" stores 0xFFFF0000
     * because a missing alpha is taken as opaque.
     */
    public void setBgColor(String sceneBgColor) {
        this.bgColor = Color.parseColor(sceneBgColor);
    }
    public String getResultDescription() {
        return resultDescription;
    }
    public void setResultDescription(String finalResultDescribe) {
        this.resultDescription = finalResultDescribe;
    }
    /**
     * Accessor names differ from the fields: getGameIds and setGameIds read and write games, and
     * getOfflineGameIds and setOfflineGameIds read and write offlineGames.
     */
    public String getGameIds() {
        return games;
    }
    public void setGameIds(String associateGameId) {
       this.games = associateGameId;
    }
    public String getOfflineGameIds() {
        return offlineGames;
    }
    public void setOfflineGameIds(String offlineGames) {
        this.offlineGames = offlineGames;
    }
    public String getTopics() {
        return topics;
    }
    public void setTopics(String associateTopics) {
        this.topics = associateTopics;
    }
    public int getPunishType() {
        return punishType;
    }
    public void setPunishType(int punishType) {
        this.punishType = punishType;
    }
    public long getUpdateTime() {
        return updateTime;
    }
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
    public String getBgUrl() {
        return bgUrl;
    }
    public void setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
    }
    
    public String getRetPic(){
    	return this.retPic;
    }
    
    public void setRetPic(String retPic){
    	this.retPic=retPic;
    }
    
	/**
	 * Lists every instance field except retPic, with null strings printed as "null".
	 */
	@Override
	public String toString() {
		return "SceneInfo [id=" + id + ", order=" + order + ", name=" + name
				+ ", description=" + description + ", hint=" + hint
				+ ", iconUrl=" + iconUrl + ", bgColor=" + bgColor
				+ ", resultDescription=" + resultDescription + ", games="
				+ games + ", offlineGames=" + offlineGames + ", topics="
				+ topics + ", punishType=" + punishType + ", updateTime="
				+ updateTime + ", bgUrl=" + bgUrl + "]";
	}
    
}
