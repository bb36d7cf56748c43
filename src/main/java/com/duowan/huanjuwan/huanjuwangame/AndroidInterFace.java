package com.duowan.huanjuwan.huanjuwangame;

/**
 * Bridge between the games and the host app. The app sets a listener; the game side calls
 * reportEvent, which is passed on to it.
 */
public class AndroidInterFace {
	private static ReportListener sReportListener;

	public static void setReportListener(ReportListener listener) {
		sReportListener = listener;
	}

	/**
	 * Events before a listener is set are dropped.
	 */
	public static void reportEvent(String id) {
		ReportListener listener = sReportListener;
		if (listener != null) {
			listener.onEvent(id);
		}
	}
}
