// Stand-in for the WeChat SDK's answer handler (here only sign-in answers).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public interface IWXAPIEventHandler {
	void onResp(SendAuth.Resp resp);
}
