// Stand-in for the WeChat SDK's web page share content.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	@Override
	public String toString() {
		return "page " + webpageUrl;
	}
}
