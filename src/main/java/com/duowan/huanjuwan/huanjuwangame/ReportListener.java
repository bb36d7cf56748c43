package com.duowan.huanjuwan.huanjuwangame;

/**
 * Receives the events that the game side reports (an event id each).
 */
public interface ReportListener {
	void onEvent(String id);
}
