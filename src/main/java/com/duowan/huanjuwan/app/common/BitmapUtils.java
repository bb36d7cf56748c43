package com.duowan.huanjuwan.app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap encoding and decoding. recycle = true recycles the bitmap after it is encoded; a null
 * bitmap gives null.
 */
public class BitmapUtils {

	public static byte[] bmpToByteArray(Bitmap bmp, Bitmap.CompressFormat format, int quality, boolean recycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(format, quality, out);
		if (recycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	public static byte[] bmpToPNGByteArray(Bitmap bmp, int quality, boolean recycle) {
		return bmpToByteArray(bmp, Bitmap.CompressFormat.PNG, quality, recycle);
	}

	public static byte[] bmpToJPEGByteArray(Bitmap bmp, int quality, boolean recycle) {
		return bmpToByteArray(bmp, Bitmap.CompressFormat.JPEG, quality, recycle);
	}

	/**
	 * Decodes the image downsampled (by powers of two) to fit maxWidth x maxHeight.
	 */
	public static Bitmap decodeOriginalImage(byte[] data, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		while (opts.outWidth / sample > maxWidth || opts.outHeight / sample > maxHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}
}
