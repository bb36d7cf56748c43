// Stand-in for the WeChat SDK's image share content.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;

	public WXImageObject(byte[] imageData) {
		this.imageData = imageData;
	}

	@Override
	public String toString() {
		return "image " + imageData.length + " bytes";
	}
}
