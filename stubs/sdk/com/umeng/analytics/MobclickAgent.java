// Stand-in for the analytics service's agent: events and page times go to the log.
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "Analytics";
	private static boolean sDebug = false;
	private static boolean sTrackActivities = true;
	// resume time of each page that is showing, by class name
	private static final Map<String, Long> sResumed = new HashMap<String, Long>();

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void openActivityDurationTrack(boolean track) {
		sTrackActivities = track;
	}

	public static void updateOnlineConfig(Context context) {
		// no online parameters are kept by the stand-in
		log("online config requested by " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId) {
		log("event " + eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		log("event " + eventId + " " + map);
	}

	public static void onResume(Context context) {
		if (sTrackActivities) {
			synchronized (sResumed) {
				sResumed.put(context.getClass().getName(), SystemClock.elapsedRealtime());
			}
		}
	}

	public static void onPause(Context context) {
		Long start;
		synchronized (sResumed) {
			start = sResumed.remove(context.getClass().getName());
		}
		if (start != null) {
			log("page " + context.getClass().getSimpleName() + " shown "
					+ (SystemClock.elapsedRealtime() - start) + " ms");
		}
	}

	private static void log(String msg) {
		Log.println(sDebug ? Log.INFO : Log.DEBUG, TAG, msg);
	}
}
