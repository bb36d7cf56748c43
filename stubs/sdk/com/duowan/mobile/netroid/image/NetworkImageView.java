// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.toolbox.ImageLoader;

/**
 * An ImageView that shows the image at a URL. Until it arrives the default image (if set) is shown;
 * a response for a URL the view no longer shows is dropped, so recycled list rows stay right.
 */
public class NetworkImageView extends ImageView {
	private String mUrl;
	private int mDefaultImageResId;

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDefaultImageResId(int defaultImageResId) {
		mDefaultImageResId = defaultImageResId;
	}

	public void setImageUrl(final String url, ImageLoader imageLoader) {
		mUrl = url;
		if (url == null || url.length() == 0) {
			showDefaultImage();
			return;
		}
		imageLoader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(Bitmap bitmap) {
				if (!url.equals(mUrl)) {
					return;
				}
				if (bitmap != null) {
					setImageBitmap(bitmap);
				} else {
					showDefaultImage();
				}
			}

			@Override
			public void onError(NetroidError error) {
				// the default image stays
			}
		}, 0, 0);
	}

	private void showDefaultImage() {
		if (mDefaultImageResId != 0) {
			setImageResource(mDefaultImageResId);
		} else {
			setImageBitmap(null);
		}
	}
}
