// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.duowan.mobile.netroid.toolbox.ImageLoader;

/** Decoded bitmaps in memory, least recently used dropped first once maxSize bytes are held. */
public class BitmapImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
	public BitmapImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String key) {
		return get(key);
	}

	@Override
	public void putBitmap(String key, Bitmap bitmap) {
		put(key, bitmap);
	}
}
