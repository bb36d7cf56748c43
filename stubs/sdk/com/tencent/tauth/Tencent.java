// Stand-in for the QQ SDK's sign-in and share entry. Sign-in hands back an identity made on the
// first sign-in and kept in the app's SharedPreferences; shares are logged and reported done.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	private static final String TAG = "QQ";
	private static final String PREFS = "qq_sign_in";
	// lifetime of a kept token, in seconds (90 days)
	private static final long EXPIRES_IN = 90L * 24 * 3600;

	private final String mAppId;
	private final Context mContext;
	private String mOpenId;
	private String mAccessToken;
	private long mExpiresAt; // ms

	private Tencent(String appId, Context context) {
		mAppId = appId;
		mContext = context.getApplicationContext();
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	/** expiresIn: seconds from now, as a string */
	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
	}

	/** Completes with {"ret":0, "openid", "access_token", "expires_in"} on the main looper. */
	public int login(Activity activity, String scope, final IUiListener listener) {
		// The activity goes unused here, while the QQ SDK starts its sign-in screen from it; the
		// result comes back without any user step.
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains("openid")) {
			prefs.edit().putString("openid", newId().toUpperCase())
					.putString("access_token", newId()).commit();
		}
		final JSONObject result = new JSONObject();
		try {
			result.put("ret", 0);
			result.put("openid", prefs.getString("openid", null));
			result.put("access_token", prefs.getString("access_token", null));
			result.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		setOpenId(result.optString("openid"));
		setAccessToken(result.optString("access_token"), String.valueOf(EXPIRES_IN));
		Log.d(TAG, "app " + mAppId + " signed in as " + mOpenId + " (scope \"" + scope + "\")");
		post(listener, result);
		return 0;
	}

	public void logout(Context context) {
		Log.d(TAG, "signed out " + mOpenId);
		mOpenId = null;
		mAccessToken = null;
		mExpiresAt = 0;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		StringBuilder sent = new StringBuilder();
		for (String key : params.keySet()) {
			sent.append(' ').append(key).append('=').append(params.get(key));
		}
		// Where the QQ SDK opens QQ from the activity to share, here the activity only names the
		// log line.
		Log.i(TAG, "share from " + activity.getClass().getSimpleName() + ":" + sent);
		JSONObject result = new JSONObject();
		try {
			result.put("ret", 0);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		post(listener, result);
	}

	private static void post(final IUiListener listener, final Object result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(result);
			}
		});
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
