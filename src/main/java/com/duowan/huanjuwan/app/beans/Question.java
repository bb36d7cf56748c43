package com.duowan.huanjuwan.app.beans;

import java.io.Serializable;

/**
 * One question of a bank. toString gives the text, which is what the wheels show.
 */
public class Question implements Serializable {

	private static final long serialVersionUID = 1L;
	private int id = 0;
	private String content = "";

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return content;
	}
}
