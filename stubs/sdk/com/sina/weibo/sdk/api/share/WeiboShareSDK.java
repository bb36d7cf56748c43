// Stand-in for the Weibo SDK's share factory. The stand-in plays the client app: a post is
// logged and answered as the client would, with an intent back to the sending activity
// (single top, so it arrives in onNewIntent) that handleWeiboResponse reads.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.constant.WBConstants;

public class WeiboShareSDK {
	private static final String TAG = "Weibo";
	private static final String EXTRA_ERR_CODE = "weibo_resp_errcode";
	private static final String EXTRA_TRANSACTION = "weibo_resp_transaction";

	public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
		return new IWeiboShareAPI() {
			private boolean mRegistered;

			@Override
			public boolean registerApp() {
				mRegistered = true;
				return true;
			}

			@Override
			public boolean isWeiboAppInstalled() {
				return true;
			}

			@Override
			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				if (!mRegistered) {
					Log.w(TAG, "post refused: app " + appKey + " not registered");
					return false;
				}
				Log.i(TAG, "post " + request.transaction + ": " + request.multiMessage);
				Intent answer = new Intent(context, context.getClass());
				answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				answer.putExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_OK);
				answer.putExtra(EXTRA_TRANSACTION, request.transaction);
				context.startActivity(answer);
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_FAIL);
				Log.d(TAG, "answer to " + intent.getStringExtra(EXTRA_TRANSACTION) + ": " + response.errCode);
				handler.onResponse(response);
				return true;
			}
		};
	}
}
