// Stand-in for the WeChat SDK's share message.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	/** What a message carries: a web page or an image. */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	@Override
	public String toString() {
		return "\"" + title + "\" \"" + description + "\" " + mediaObject
				+ (thumbData == null ? "" : " thumb " + thumbData.length + " bytes");
	}
}
