// Stand-in for the Weibo SDK's web page part of a post.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {
	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public Bitmap thumb;

	public void setThumbImage(Bitmap thumb) {
		this.thumb = thumb;
	}

	@Override
	public String toString() {
		return "page " + actionUrl + " \"" + title + "\" \"" + description + "\" thumb "
				+ ImageObject.size(thumb) + " id " + identify;
	}
}
