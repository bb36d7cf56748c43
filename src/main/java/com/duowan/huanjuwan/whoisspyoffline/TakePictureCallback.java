package com.duowan.huanjuwan.whoisspyoffline;

import android.graphics.Bitmap;

/**
 * Implemented by the activity that hosts TakePictureFragment. The bitmap is null when no picture
 * could be taken.
 */
public interface TakePictureCallback {
	void onPictureTaken(Bitmap bitmap);
}
