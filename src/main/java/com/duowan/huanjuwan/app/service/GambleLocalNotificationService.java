/*
 * Schedules and cancels JPush local reminders that fire at a gamble's deadline. It keeps one
 * notification id per gamble in a private SharedPreferences file named by TAG. For each intent it
 * checks login: with no account it cancels every stored reminder, and otherwise it fetches the
 * user's unfinished gambles and schedules a reminder for each one not yet recorded. The static
 * helpers use the application context, so PushMessageReceiver can call them without a service
 * instance. The key "gamble_local_notification_<id>" and the extras betid/type=100 link the two
 * sides.
 */
package com.duowan.huanjuwan.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.duowan.huanjuwan.app.HuanjuwanApplication;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GambleLocalNotificationService extends IntentService {
	private static final String TAG = "GambleLocalNotificationService";

	public GambleLocalNotificationService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Call onHandleIntent");
		// A logged-out user gets all reminders cleared instead of a sync.
		if (!UserManager.getInstance().isAccountExist()) {
			removeAllLocalNotifications();
		} else {
			getGambleList();
		}
	}

	private void getGambleList() {
		String userId = UserManager.getInstance().getId();
		String urlString = String.format("http://api.example/bet/unfinished?uid=%s", userId);
		// The response is handled in this listener after the request runs on Netroid's queue, not
		// inline in onHandleIntent.
		JsonObjectRequest request = new JsonObjectRequest(urlString, null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject object) {
				try {
					Log.d(TAG, "Call onSuccess");
					// Only status 200 responses are processed. If an item lacks "id" or
					// "deadline", the JSONException stops the loop, and the items after it are
					// skipped.
					if (object.has("status") && object.getInt("status") == 200) {
						JSONArray items = object.getJSONArray("data");
						if (items == null || items.length() == 0) {
							return;
						}
						int len = items.length();
						for (int i = 0; i < len; i++) {
							JSONObject item = items.getJSONObject(i);
							int gambleId = item.getInt("id");
							long deadline = item.getLong("deadline");
							// Items with id -1 get no reminder.
							if (gambleId != -1) {
								addLocalNotification(gambleId, deadline);
							}
						}
					} else {
						Log.i(TAG, "status != 200");
					}
				} catch (JSONException e) {
					Log.e(TAG, "Error on getGambleList", e);
				}
			}
			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				Log.e(TAG, "Erroe on getGambleList", error);
			}
		});
		// Tagging groups this request with the service's other queued requests under TAG.
		request.setTag(TAG);
		Netroid.getInstance().addToRequestQueue(request);
	}

	public static void addLocalNotification(int gambleId, long deadline) {
		// A stored id of 0 means no reminder is recorded yet, so repeated syncs never schedule a
		// second reminder for the same gamble.
		long notificationId = getLocalNotificationId(gambleId);
		if (notificationId == 0l) {
			Log.d(TAG, "Add new local notification:" + gambleId);
			JPushLocalNotification notification = new JPushLocalNotification();
			notification.setBuilderId(0);
			if (UserManager.getInstance().isAccountExist()) {
				notification.setTitle(UserManager.getInstance().getName());
			} else {
				notification.setTitle("欢聚玩提醒");
			}
			notification.setContent("你发起的赌局已经截止了，快去设置结果。");
			// Current millis gives a positive id, which fits the 0-means-none convention and the >
			// 0 check in removeLocalNotification.
			notificationId = System.currentTimeMillis();
			notification.setNotificationId(notificationId);
			notification.setBroadcastTime(deadline);
			// The values are stored as strings; when the reminder is opened, PushMessageReceiver
			// reads them back with getInt.
			Map<String, String> map = new HashMap<String, String>();
			map.put("betid", String.valueOf(gambleId));
			map.put("type", String.valueOf(100));
			JSONObject json = new JSONObject(map);
			notification.setExtras(json.toString());
			JPushInterface.addLocalNotification(HuanjuwanApplication.getAppContext(), notification);
			// The id is saved only after the reminder is added, so a gamble with a saved id is
			// treated as scheduled.
			saveLocalNotificationId(gambleId, notificationId);
		}
	}

	public static long getLocalNotificationId(int gambleId) {
		SharedPreferences preferences = getSharedPreferences();
		String key = createKey(gambleId);
		// A missing key yields 0, meaning "no reminder".
		return preferences.getLong(key, 0l);
	}

	public static void saveLocalNotificationId(int gambleId, long notificationId) {
		SharedPreferences preferences = getSharedPreferences();
		String key = createKey(gambleId);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, notificationId);
		editor.commit();
	}

	private static final String LOCAL_NOTIFICATION_KEY = "gamble_local_notification";

	private static String createKey(int gambleId) {
		// For example, gamble 42 gives "gamble_local_notification_42".
		return String.format("%s_%d", LOCAL_NOTIFICATION_KEY, gambleId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void removeAllLocalNotifications() {
		SharedPreferences preferences = getSharedPreferences();
		Map<String, ?> allPrefs = preferences.getAll();
		if (allPrefs != null) {
			Set<String> keys = allPrefs.keySet();
			List<String> notificationKeys = new LinkedList<String>();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				// A prefix match selects only reminder entries from this preference file.
				if (key.startsWith(LOCAL_NOTIFICATION_KEY)) {
					notificationKeys.add(key);
				}
			}
			// Each reminder is cancelled by its stored id before its key is deleted, because
			// deleting first would lose the id.
			for (String key: notificationKeys) {
				removeLocalNotification(key);

				SharedPreferences.Editor editor = preferences.edit();
				editor.remove(key);
				editor.commit();
			}
			// After the per-id removals, all JPush local notifications are cleared as well.
			JPushInterface.clearLocalNotifications(getApplicationContext());
		}
	}

	public static void removeLocalNotification(String key) {
		SharedPreferences preferences = getSharedPreferences();
		long notificationId =  preferences.getLong(key, 0);
		// Ids of 0 or less mean nothing was scheduled, so there is nothing to cancel.
		if (notificationId > 0) {
			JPushInterface.removeLocalNotification(HuanjuwanApplication.getAppContext(), notificationId);
		}
	}

	public static void removeLocalNotification(int gambleId) {
		String key = createKey(gambleId);
		removeLocalNotification(key);
	}

	private static SharedPreferences getSharedPreferences() {
		// The file name is TAG, so the static helpers and the instance all share this one file.
		return HuanjuwanApplication.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}
}
