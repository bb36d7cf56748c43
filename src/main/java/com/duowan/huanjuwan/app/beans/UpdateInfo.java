/*
 * Plain holder for the version name, size, description and download URL of an offered build; each
 * field stays null until its setter runs.
 */
package com.duowan.huanjuwan.app.beans;

/**
 * The newer client the update server offers; UpdateUtils.parseToUpdateInfo fills it.
 */
public class UpdateInfo {

	private String versionName = null;
	/**
	 * Kept as the server's text, for example "8.5M", and never parsed as a number.
	 */
	private String size = null;
	private String description = null;
	private String downloadUrl = null;

	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
