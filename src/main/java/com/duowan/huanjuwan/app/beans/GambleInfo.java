/*
 * Holds a bet's fields behind plain getters and setters with no checks, and is Serializable so it
 * can be passed between screens. The constructor delegates to clear, so a new instance and a
 * cleared one start from the same defaults: zero for numbers and null for strings. Because clear
 * resets this instance instead of replacing it, every holder of the reference sees the blank
 * state.
 */
package com.duowan.huanjuwan.app.beans;

import java.io.Serializable;

/**
 * One bet: as the server lists it, or as the user fills it in while creating one. clear() resets
 * the same instance, because the creating screens keep a reference to it.
 */
public class GambleInfo implements Serializable {

	/**
	 * Fixed explicitly, so the serialized form keeps one version identity across builds as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String creatorId;
	private long deadline;          // epoch ms
	private int deadlineDay;
	private int deadlineHour;
	private String name;
	private int type;               // question type
	private int punishType;
	private String resultContent;   // the wager text
	private String answer;          // "1" / "0", null or "" while open
	private String option;          // raw options string
	private int playerCount;
	private String creatorName;
	private String creatorIconUrl;
	private int maxPlayer;          // 0 = unlimited
	private long updateTime;
	private String shareUrl;

	public GambleInfo() {
		// Defaults are set only in clear. A new field needs its reset added there so it applies
		// both to new instances and to cleared ones.
		clear();
	}

	/**
	 * Resets each of the 17 fields. Setting answer back to null marks the bet as open again, and
	 * maxPlayer 0 means no limit.
	 */
	public void clear() {
		id = 0;
		creatorId = null;
		deadline = 0;
		deadlineDay = 0;
		deadlineHour = 0;
		name = null;
		type = 0;
		punishType = 0;
		resultContent = null;
		answer = null;
		option = null;
		playerCount = 0;
		creatorName = null;
		creatorIconUrl = null;
		maxPlayer = 0;
		updateTime = 0;
		shareUrl = null;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCreatorId() {
		return creatorId;
	}
	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}
	public long getDeadline() {
		return deadline;
	}
	/**
	 * Stored as given; nothing here ties this epoch-ms value to deadlineDay or deadlineHour.
	 */
	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}
	public int getDeadlineDay() {
		return deadlineDay;
	}
	public void setDeadlineDay(int deadlineDay) {
		this.deadlineDay = deadlineDay;
	}
	public int getDeadlineHour() {
		return deadlineHour;
	}
	public void setDeadlineHour(int deadlineHour) {
		this.deadlineHour = deadlineHour;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getPunishType() {
		return punishType;
	}
	public void setPunishType(int punishType) {
		this.punishType = punishType;
	}
	public String getResultContent() {
		return resultContent;
	}
	public void setResultContent(String resultContent) {
		this.resultContent = resultContent;
	}
	public String getAnswer() {
		return answer;
	}
	/**
	 * Stores whatever is given; "1" and "0" are the settled values, and null or "" means the bet
	 * is still open.
	 */
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getOption() {
		return option;
	}
	public void setOption(String option) {
		this.option = option;
	}
	public int getPlayerCount() {
		return playerCount;
	}
	public void setPlayerCount(int playerCount) {
		this.playerCount = playerCount;
	}
	public String getCreatorName() {
		return creatorName;
	}
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
	public String getCreatorIconUrl() {
		return creatorIconUrl;
	}
	public void setCreatorIconUrl(String creatorIconUrl) {
		this.creatorIconUrl = creatorIconUrl;
	}
	public int getMaxPlayer() {
		return maxPlayer;
	}
	public void setMaxPlayer(int maxPlayer) {
		this.maxPlayer = maxPlayer;
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	public String getShareUrl() {
		return shareUrl;
	}
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
}
