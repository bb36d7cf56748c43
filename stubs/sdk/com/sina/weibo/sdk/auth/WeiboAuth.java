// Stand-in for the Weibo SDK's sign-in: it completes with an identity made on the first sign-in
// and kept in the app's SharedPreferences.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Random;
import java.util.UUID;

public class WeiboAuth {
	private static final String TAG = "Weibo";
	private static final String PREFS = "weibo_sign_in";
	private static final long EXPIRES_IN = 90L * 24 * 3600;

	private final Context mContext;
	private final String mAppKey;

	public WeiboAuth(Context context, String appKey) {
		mContext = context.getApplicationContext();
		mAppKey = appKey;
	}

	/** Calls listener.onComplete on the main looper. */
	public void authorize(final WeiboAuthListener listener) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains("uid")) {
			// a numeric user id, as the callers keep it in an id string
			String uid = String.valueOf(1000000000L + new Random().nextInt(1000000000));
			prefs.edit().putString("uid", uid)
					.putString("access_token", UUID.randomUUID().toString().replace("-", "")).commit();
		}
		final Bundle values = new Bundle();
		values.putString("uid", prefs.getString("uid", null));
		values.putString("access_token", prefs.getString("access_token", null));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		Log.d(TAG, "app " + mAppKey + " signed in as " + values.getString("uid"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
