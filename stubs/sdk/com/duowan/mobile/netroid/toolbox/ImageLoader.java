// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;

/**
 * Loads images through the queue and keeps the decoded bitmaps in a memory cache. Subclasses say
 * how one image is requested (buildRequest). Call get on the main thread.
 */
public abstract class ImageLoader {
	/** The memory cache of decoded bitmaps. */
	public interface ImageCache {
		Bitmap getBitmap(String key);

		void putBitmap(String key, Bitmap bitmap);
	}

	/** onResponse(null) means "loading"; it is called again with the bitmap when it arrives. */
	public interface ImageListener {
		void onResponse(Bitmap bitmap);

		void onError(NetroidError error);
	}

	private final RequestQueue mRequestQueue;
	private final ImageCache mCache;

	public ImageLoader(RequestQueue queue, ImageCache cache) {
		mRequestQueue = queue;
		mCache = cache;
	}

	/** The request that fetches and decodes url, reporting to listener (e.g. an ImageRequest). */
	protected abstract Request<Bitmap> buildRequest(String url, int maxWidth, int maxHeight, Listener<Bitmap> listener);

	public void get(String url, final ImageListener listener, int maxWidth, int maxHeight) {
		final String key = maxWidth + "x" + maxHeight + ":" + url;
		Bitmap cached = mCache.getBitmap(key);
		listener.onResponse(cached);
		if (cached != null) {
			return;
		}
		mRequestQueue.add(buildRequest(url, maxWidth, maxHeight, new Listener<Bitmap>() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				mCache.putBitmap(key, bitmap);
				listener.onResponse(bitmap);
			}

			@Override
			public void onError(NetroidError error) {
				listener.onError(error);
			}
		}));
	}

	/** Shows the default image while loading, then the bitmap, or the error image; 0 means none. */
	public static ImageListener getImageListener(final ImageView view, final int defaultImageResId, final int errorImageResId) {
		return new ImageListener() {
			@Override
			public void onResponse(Bitmap bitmap) {
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
				} else if (defaultImageResId != 0) {
					view.setImageResource(defaultImageResId);
				}
			}

			@Override
			public void onError(NetroidError error) {
				if (errorImageResId != 0) {
					view.setImageResource(errorImageResId);
				}
			}
		};
	}
}
