/*
 * Handles JPush broadcasts. When the user opens a notification, it reads "betid" and "type" from
 * the notification's extra JSON and opens the gamble detail screen for types 1, 2, 3 and 100. Type
 * 100 is the type that GambleLocalNotificationService writes into its local reminders, so for that
 * type the stored reminder is also cancelled.
 */
package com.duowan.huanjuwan.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.duowan.huanjuwan.app.GambleDetailActivity;
import com.duowan.huanjuwan.app.service.GambleLocalNotificationService;

import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
	private static final String TAG = "PushMessageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive:" + intent.getAction());

		// Only notification-opened broadcasts are acted on; every other action is just logged.
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Bundle dataBundle = intent.getExtras();
            String jsonString = dataBundle.getString(JPushInterface.EXTRA_EXTRA);
            // If parsing fails, noticeType stays -1, no case matches, and nothing is opened.
            int gambleId = -1;
            int noticeType = -1;
            try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// org.json's getInt also accepts numeric strings, which lets the string-valued
				// extras of local reminders parse here.
				gambleId = jsonObject.getInt("betid");
				noticeType = jsonObject.getInt("type");
                Log.i(TAG, "noticeType=" + noticeType + ", gambleId=" + gambleId);
			} catch (Exception e) {
				Log.e(TAG, "Error on PushMessageReceiver", e);
			}
            
            switch (noticeType) {
            case 1:
            	openActivity(context, gambleId);
                break;
            case 2:
            	openActivity(context, gambleId);
                break;
            case 3:
            	openActivity(context, gambleId);
                break;
            case 100:
            	openActivity(context, gambleId);
            	// This cancels the scheduled JPush reminder by its stored id but leaves the id
            	// saved in preferences.
            	GambleLocalNotificationService.removeLocalNotification(gambleId);
                break;
            }
		}
	}

	private void openActivity(Context context, int gambleId) {
		Intent intent = new Intent(context, GambleDetailActivity.class);
		intent.putExtra("gamble_id", gambleId);
		// NEW_TASK is required because a receiver's context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
