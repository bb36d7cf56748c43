// Stand-in for the Weibo SDK's post: text, image and web page parts.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
	public WebpageObject mediaObject;

	@Override
	public String toString() {
		return "text \"" + (textObject == null ? null : textObject.text) + "\", "
				+ imageObject + ", " + mediaObject;
	}
}
