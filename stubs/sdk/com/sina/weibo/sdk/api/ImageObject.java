// Stand-in for the Weibo SDK's image part of a post.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
	public Bitmap image;
	public Bitmap thumb;

	public void setImageObject(Bitmap image) {
		this.image = image;
	}

	public void setThumbImage(Bitmap thumb) {
		this.thumb = thumb;
	}

	@Override
	public String toString() {
		return "image " + size(image) + " thumb " + size(thumb);
	}

	static String size(Bitmap b) {
		return b == null ? "none" : b.getWidth() + "x" + b.getHeight();
	}
}
