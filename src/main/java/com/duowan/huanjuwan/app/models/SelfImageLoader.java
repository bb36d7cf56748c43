package com.duowan.huanjuwan.app.models;

import android.graphics.Bitmap;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.ImageRequest;
import com.duowan.mobile.netroid.toolbox.ImageLoader;

/**
 * The app's image loader: each image is one ImageRequest, decoded with the given config (null =
 * decoder default) and tagged with the given tag (null = none) so that it can be cancelled.
 */
public class SelfImageLoader extends ImageLoader {

	private final Bitmap.Config mConfig;
	private final Object mTag;

	public SelfImageLoader(RequestQueue queue, ImageCache cache, Bitmap.Config config, Object tag) {
		super(queue, cache);
		mConfig = config;
		mTag = tag;
	}

	@Override
	protected Request<Bitmap> buildRequest(String url, int maxWidth, int maxHeight, Listener<Bitmap> listener) {
		ImageRequest request = new ImageRequest(url, listener, maxWidth, maxHeight, mConfig);
		request.setTag(mTag);
		return request;
	}
}
