/*
 * Image view that holds a URL string and a switch for the pressed darkening it inherits from
 * ClickableImageView; the URL is only stored and returned here.
 */
package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 异步加载网络图片的ImageView。记录当前应显示的图片地址，迟到的旧请求结果据此丢弃。
 */
public class AsyncImageView extends ClickableImageView {

	// 当前期望显示的图片地址
	private String mUrlString;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getUrlString() {
		return mUrlString;
	}

	public void setUrlString(String urlString) {
		mUrlString = urlString;
	}

	/**
	 * 设置按下时是否变暗
	 */
	public void setClickableEffect(boolean enable) {
		mPressedEffect = enable;
		// Redraws at once so a view that is held down shows or drops the dark cover without
		// waiting for the next state change.
		invalidate();
	}
}
