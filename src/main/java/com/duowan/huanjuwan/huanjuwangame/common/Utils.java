package com.duowan.huanjuwan.huanjuwangame.common;

import android.graphics.Bitmap;

import com.duowan.huanjuwan.app.common.BitmapUtils;

public class Utils {

	/**
	 * Compresses the bitmap into bytes; with needRecycle the bitmap is recycled afterwards.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, Bitmap.CompressFormat format, int quality, boolean needRecycle) {
		return BitmapUtils.bmpToByteArray(bmp, format, quality, needRecycle);
	}
}
