/*
 * Signs the user in with QQ, Weibo or WeChat and turns the result into a saved account. Each login
 * method shows the loading dialog and starts that service's authorization. On success it calls
 * onSignedIn, which keeps the token details in fields and chains two server calls, ADD_USER and
 * then GET_USERINFO. saveAccount then writes everything into UserManager's account. A failure at
 * any point goes to loginFailed, which hides the dialog and shows a toast, and the screen stays
 * open.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.Account;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面: sign in through QQ, Weibo or WeChat, then register with the app server and save the
 * account. RESULT_OK once the account is saved.
 *
 * Server replies (GET, JSON objects):
 * ADD_USER?uuid=<openid from the sign-in>  registers the user, or finds the one already made for
 *   that openid: {"status":200,"data":{"id":10001}}
 * GET_USERINFO?uuid=<id>  the user's profile:
 *   {"status":200,"data":{"id":10001,"nickName":"...","icon":"http://..."}}
 */
public class UserLoginActivity extends Activity {
	private static final String TAG = "UserLoginActivity";

	/**
	 * Created on the first showLoading and reused after that; dismissLoading hides it.
	 */
	private ProgressDialog mLoadingDialog;

	// what the sign-in gave, kept until the server answers
	private int mFrom;
	private String mOpenId;
	private String mToken;
	private long mExpiresIn;
	private String mRefreshToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);

		findViewById(R.id.login_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.login_qq_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginQQ();
			}
		});
		findViewById(R.id.login_weibo_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWeibo();
			}
		});
		findViewById(R.id.login_weixin_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWeixin();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancels every queued request tagged with TAG, so no reply listener runs after the
		// activity is gone, then hides the dialog.
		Netroid.getInstance().getRequestQueue().cancelAll(TAG);
		dismissLoading();
		super.onDestroy();
	}

	private void loginQQ() {
		showLoading();
		Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		tencent.login(this, "all", new IUiListener() {
			@Override
			public void onComplete(Object response) {
				JSONObject json = (JSONObject) response;
				try {
					// QQ: expires_in is a lifetime in seconds, counted from the update time
					onSignedIn(Account.FROM_QQ, json.getString("openid"), json.getString("access_token"),
							json.getLong("expires_in"), null);
				} catch (JSONException e) {
					// A reply that lacks openid, access_token or expires_in ends the login as a
					// failure.
					Log.e(TAG, "Error on QQ login reply", e);
					loginFailed();
				}
			}

			@Override
			public void onError(UiError error) {
				Log.e(TAG, "QQ login " + error);
				loginFailed();
			}

			@Override
			public void onCancel() {
				// Cancelling the QQ login only hides the dialog; no failure toast is shown.
				dismissLoading();
			}
		});
	}

	private void loginWeibo() {
		showLoading();
		WeiboAuth auth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY");
		auth.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				// Weibo: the account keeps the absolute expiry time in ms
				long expiresIn = Long.parseLong(values.getString("expires_in"));
				// The Weibo uid is used as the openid sent to ADD_USER. For example, expires_in
				// "3600" becomes now + 3,600,000 ms. No refresh token is kept.
				onSignedIn(Account.FROM_WEIBO, values.getString("uid"), values.getString("access_token"),
						System.currentTimeMillis() + expiresIn * 1000, null);
			}
		});
	}

	private void loginWeixin() {
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		api.registerApp("YOUR_WEIXIN_APP_ID");
		// This check runs before showLoading, so when WeChat is missing only the hint toast
		// appears and no dialog is shown.
		if (!api.isWXAppInstalled()) {
			Toast.makeText(this, R.string.install_weixin_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		showLoading();
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		api.sendReq(req, new IWXAPIEventHandler() {
			@Override
			public void onResp(SendAuth.Resp resp) {
				// Only errCode 0 continues; any other code ends as a failed login.
				if (resp.errCode == 0) {
					// WeChat is the only source that supplies a refresh token; QQ and Weibo pass
					// null.
					onSignedIn(Account.FROM_WEIXIN, resp.openId, resp.accessToken, resp.expiresIn, resp.refreshToken);
				} else {
					loginFailed();
				}
			}
		});
	}

	private void onSignedIn(int from, String openId, String token, long expiresIn, String refreshToken) {
		// Kept in fields because saveAccount runs two network replies later and needs these values
		// then.
		mFrom = from;
		mOpenId = openId;
		mToken = token;
		mExpiresIn = expiresIn;
		mRefreshToken = refreshToken;
		sendRequest(String.format(HuanjuwanAPI.ADD_USER, openId), new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				// A status other than 200, or a missing data object, stops the chain before
				// GET_USERINFO.
				JSONObject data = getData(response);
				if (data == null) {
					loginFailed();
					return;
				}
				// optString turns a numeric id into text, so 10001 becomes "10001". That string is
				// both the GET_USERINFO parameter and the id that is saved.
				getUserInfo(data.optString("id"));
			}

			@Override
			public void onError(NetroidError error) {
				Log.e(TAG, "add user", error);
				loginFailed();
			}
		});
	}

	private void getUserInfo(final String id) {
		sendRequest(String.format(HuanjuwanAPI.GET_USERINFO, id), new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				JSONObject data = getData(response);
				if (data == null) {
					loginFailed();
					return;
				}
				saveAccount(id, data.optString("nickName"), data.optString("icon"));
			}

			@Override
			public void onError(NetroidError error) {
				Log.e(TAG, "get user info", error);
				loginFailed();
			}
		});
	}

	private void saveAccount(String id, String name, String iconUrl) {
		UserManager userManager = UserManager.getInstance();
		// Fills the account held by UserManager one field at a time; saveAccountToLocalFile then
		// writes it out.
		Account account = userManager.getAccount();
		account.setId(id);
		account.setName(name);
		account.setUserIconUrl(iconUrl);
		account.setOpenId(mOpenId);
		account.setAccessToken(mToken);
		account.setExpiresIn(mExpiresIn);
		account.setRefreshToken(mRefreshToken);
		account.setFrom(mFrom);
		// Stamped before the save, so the stored account carries the time of this login.
		userManager.setUpdateTimeByCurrentTime();
		userManager.saveAccountToLocalFile();

		// pushes for this user reach this device by its id
		JPushInterface.setAlias(getApplicationContext(), id, new TagAliasCallback() {
			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				// The result is only logged; the login finishes whether or not the alias was set.
				Utils.LogDebug(TAG, "set alias " + alias + " result " + code);
			}
		});

		dismissLoading();
		// The caller receives RESULT_OK only once the account has been saved.
		setResult(RESULT_OK);
		finish();
	}

	/** The reply's "data" object, or null when the status is not 200. */
	private JSONObject getData(JSONObject response) {
		// optInt gives 0 when status is absent, so such replies also count as failures.
		if (response.optInt("status") != 200) {
			return null;
		}
		return response.optJSONObject("data");
	}

	private void sendRequest(String url, Listener<JSONObject> listener) {
		JsonObjectRequest request = new JsonObjectRequest(url, null, listener);
		// onDestroy cancels requests by this tag.
		request.setTag(TAG);
		Netroid.getInstance().addToRequestQueue(request);
	}

	/**
	 * Leaves the activity open so the user can try again or pick another service.
	 */
	private void loginFailed() {
		dismissLoading();
		Toast.makeText(this, R.string.login_failure, Toast.LENGTH_SHORT).show();
	}

	private void showLoading() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this);
			mLoadingDialog.setMessage(getString(R.string.login_in_progress));
			// Cannot be cancelled, so the back key does not hide it while a sign-in or a request
			// is pending.
			mLoadingDialog.setCancelable(false);
		}
		mLoadingDialog.show();
	}

	private void dismissLoading() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}
}
