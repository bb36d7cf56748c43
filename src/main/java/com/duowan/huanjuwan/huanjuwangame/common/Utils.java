package com.duowan.huanjuwan.huanjuwangame.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Utils {

	/**
	 * Compresses the bitmap into bytes; with needRecycle the bitmap is recycled afterwards.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, Bitmap.CompressFormat format, int quality, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(format, quality, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
