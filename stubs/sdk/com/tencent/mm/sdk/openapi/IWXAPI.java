// Stand-in for the WeChat SDK's API object.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(SendMessageToWX.Req req);

	/** Sign-in: answers handler.onResp on the main looper with the kept identity. */
	boolean sendReq(SendAuth.Req req, IWXAPIEventHandler handler);
}
