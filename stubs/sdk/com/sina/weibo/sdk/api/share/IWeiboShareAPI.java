// Stand-in for the Weibo SDK's share API.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {
	boolean registerApp();

	boolean isWeiboAppInstalled();

	boolean sendRequest(SendMultiMessageToWeiboRequest request);

	/** Calls handler.onResponse if the intent carries an answer to a post request. */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
