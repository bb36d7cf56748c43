/*
 * Draws the image into an offscreen layer, then erases every pixel outside a circle centred in the
 * view whose diameter is the shorter side; the circle path is rebuilt on each size change and
 * reused by each draw.
 */
package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

/**
 * 圆形头像：图片居中裁剪，圆外部分被清除。
 */
public class CircleImageView extends AsyncImageView {

	private final Path mOutside = new Path();
	private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A round avatar is always filled, so non-square images are cropped.
		setScaleType(ScaleType.CENTER_CROP);
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		// Inverse fill makes the path cover everything outside the circle rather than the circle
		// itself.
		mOutside.setFillType(Path.FillType.INVERSE_WINDING);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mOutside.reset();
		// For a 100x60 view the circle sits at (50, 30) with radius 30, so 20 pixels on each side
		// are cut off.
		mOutside.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The layer keeps the clearing to this view's own pixels, not the window behind it.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		super.onDraw(canvas);
		// Everything outside the circle is cleared.
		canvas.drawPath(mOutside, mClearPaint);
		canvas.restoreToCount(layer);
	}
}
