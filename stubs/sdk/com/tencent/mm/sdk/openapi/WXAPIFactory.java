// Stand-in for the WeChat SDK's factory. The stand-in plays the client app: shares are logged,
// sign-in answers with an identity made once and kept in the app's SharedPreferences.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public class WXAPIFactory {
	private static final String TAG = "WeChat";
	private static final String PREFS = "wechat_sign_in";
	private static final long EXPIRES_IN = 90L * 24 * 3600;

	/**
	 * appId and checkSignature go unused here; the WeChat SDK uses checkSignature to verify the
	 * installed WeChat app.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		final Context app = context.getApplicationContext();
		return new IWXAPI() {
			private String mAppId;

			@Override
			public boolean registerApp(String appId) {
				mAppId = appId;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				// Always true here; the WeChat SDK checks whether WeChat is installed.
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (mAppId == null) {
					Log.w(TAG, "share refused: app not registered");
					return false;
				}
				Log.i(TAG, "share " + req.transaction + " to "
						+ (req.scene == SendMessageToWX.Req.WXSceneTimeline ? "timeline" : "session")
						+ ": " + req.message);
				return true;
			}

			@Override
			public boolean sendReq(SendAuth.Req req, final IWXAPIEventHandler handler) {
				SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				if (!prefs.contains("openid")) {
					prefs.edit().putString("openid", newId()).putString("access_token", newId())
							.putString("refresh_token", newId()).commit();
				}
				final SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = 0;
				resp.openId = prefs.getString("openid", null);
				resp.accessToken = prefs.getString("access_token", null);
				resp.refreshToken = prefs.getString("refresh_token", null);
				resp.expiresIn = EXPIRES_IN;
				Log.d(TAG, "signed in as " + resp.openId + " (scope \"" + req.scope + "\")");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.onResp(resp);
					}
				});
				return true;
			}
		};
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
