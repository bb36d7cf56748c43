// Stand-in for the WeChat SDK's sign-in request and answer. The answer carries the kept identity
// itself (no code to trade at a server).
package com.tencent.mm.sdk.modelmsg;

public class SendAuth {
	public static class Req {
		public String scope;
	}

	public static class Resp {
		public int errCode;
		public String openId;
		public String accessToken;
		public String refreshToken;
		public long expiresIn; // seconds
	}
}
