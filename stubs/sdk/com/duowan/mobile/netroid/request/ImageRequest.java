// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;

/**
 * GETs an image and decodes it. A max size of 0 is no limit; otherwise the image is subsampled by
 * powers of two while it stays at least that large. A null config keeps the decoder's default.
 */
public class ImageRequest extends Request<Bitmap> {
	private final int mMaxWidth;
	private final int mMaxHeight;
	private final Bitmap.Config mConfig;

	public ImageRequest(String url, Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config config) {
		super(0, url, listener);
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		mConfig = config;
	}

	@Override
	protected Bitmap parse(byte[] data, String charset) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		if (mMaxWidth > 0 || mMaxHeight > 0) {
			while ((mMaxWidth == 0 || options.outWidth / (sample * 2) >= mMaxWidth)
					&& (mMaxHeight == 0 || options.outHeight / (sample * 2) >= mMaxHeight)) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		if (mConfig != null) {
			options.inPreferredConfig = mConfig;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			throw new NetroidError("not an image: " + getUrl());
		}
		return bitmap;
	}
}
