/*
 * Plain mutable holder for a question bank's id, name, description, selected and enabled flags,
 * uptime and user id. Its setters store values without any checks.
 */
package com.duowan.huanjuwan.app.beans;

/**
 * A question bank. The settings screen changes the selected flag in place.
 */
public class Topic {

	private int id = 0;
	private String name = null;
	private String description = null;
	private boolean selected = false;
	private long uptime = 0;
	private boolean enabled = false;
	private int userId = 0;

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
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isSelected() {
		return selected;
	}
	/**
	 * Changes this instance itself, so every list holding the same Topic shows the new flag.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public long getUptime() {
		return uptime;
	}
	public void setUptime(long uptime) {
		this.uptime = uptime;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
}
