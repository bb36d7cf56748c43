package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按下时变暗的ImageView，作为可点击图片按钮使用。
 */
public class ClickableImageView extends ImageView {

	// 按下时叠加在图片不透明部分上的颜色
	private static final int PRESSED_COVER_COLOR = 0x55000000;

	// 是否显示按下效果
	boolean mPressedEffect = true;

	public ClickableImageView(Context context) {
		super(context);
	}

	public ClickableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// The pressed state changes without a redraw of the image, so ask for one.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mPressedEffect || !isPressed()) {
			super.onDraw(canvas);
			return;
		}
		// SRC_ATOP inside a layer darkens only the pixels the image covers.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		super.onDraw(canvas);
		canvas.drawColor(PRESSED_COVER_COLOR, PorterDuff.Mode.SRC_ATOP);
		canvas.restoreToCount(layer);
	}
}
