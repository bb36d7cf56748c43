// Stand-in for the Weibo SDK's answer to a post request.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode; // WBConstants.ErrorCode
}
