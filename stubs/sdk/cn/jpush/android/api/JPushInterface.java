// Stand-in for the push service's entry point: alias and local notifications kept in memory.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.LinkedHashMap;
import java.util.Map;

public class JPushInterface {
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static final String TAG = "Push";
	private static boolean sDebug = false;
	private static String sAlias;
	// local notifications waiting to be shown, by id
	private static final Map<Long, JPushLocalNotification> sLocal = new LinkedHashMap<Long, JPushLocalNotification>();

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void init(Context context) {
		log("init " + context.getPackageName());
	}

	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		sAlias = alias;
		log("alias \"" + alias + "\"");
		// Unlike the real service, this reports result 0 on the main thread right away and never
		// contacts a server.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// no tags are set through this call
				callback.gotResult(0, alias, null);
			}
		});
	}

	public static void addLocalNotification(Context context, JPushLocalNotification notification) {
		synchronized (sLocal) {
			// Unlike the real service, which schedules the notification for its broadcast time,
			// this only keeps it in memory and never shows it.
			sLocal.put(notification.getNotificationId(), notification);
		}
		log("local notification added " + notification);
	}

	public static void removeLocalNotification(Context context, long notificationId) {
		synchronized (sLocal) {
			sLocal.remove(notificationId);
		}
		log("local notification removed #" + notificationId);
	}

	public static void clearLocalNotifications(Context context) {
		synchronized (sLocal) {
			sLocal.clear();
		}
		log("local notifications cleared");
	}

	private static void log(String msg) {
		Log.println(sDebug ? Log.INFO : Log.DEBUG, TAG, msg);
	}
}
