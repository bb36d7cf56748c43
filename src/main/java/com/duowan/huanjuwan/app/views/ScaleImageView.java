/*
 * Shows a drawable fitted and centred through an image matrix, lets two fingers zoom it between
 * the fitted scale and four times that, and lets one or more fingers pan it once it is zoomed.
 * fitImage recomputes mFitScale and resets the matrix whenever the drawable or the view size
 * changes. The scale listener and the pan step in onTouchEvent both post-modify the same matrix
 * and then call fixTranslation, which pulls the image back so no empty edge shows. At the fitted
 * scale with a single finger down, the parent stays free to intercept the gesture.
 */
package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、放大后可拖动的图片预览View。未放大时把横向滑动留给外层ViewPager。
 */
public class ScaleImageView extends ImageView {

	// 相对于适应屏幕大小的最大放大倍数
	private static final float MAX_ZOOM = 4f;

	/**
	 * The one matrix that every transform edits in place; it is passed to setImageMatrix after
	 * each change.
	 */
	private final Matrix mMatrix = new Matrix();
	/**
	 * Scratch buffer for getScale, reused so touch handling does not allocate an array on every
	 * event.
	 */
	private final float[] mValues = new float[9];
	private ScaleGestureDetector mScaleDetector;
	// 图片完整显示时的缩放比例
	private float mFitScale = 1f;
	/**
	 * Focus point of the previous touch event; the next MOVE pans by the difference from it.
	 */
	private float mLastX;
	private float mLastY;
	/**
	 * Number of fingers down at the previous event. A pan applies only when the count is
	 * unchanged, so adding or lifting a finger moves the focus point without making the image
	 * jump.
	 */
	private int mLastPointerCount;

	public ScaleImageView(Context context) {
		super(context);
		init(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// ImageView applies the image matrix only with ScaleType.MATRIX.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float target = scale * detector.getScaleFactor();
				// Example: fit 0.5 and current scale 1.8 with factor 1.2 gives 2.16, which is
				// clamped to 2.0 (0.5 × 4), so postScale gets 2.0 / 1.8 ≈ 1.11. Dividing by the
				// current scale is needed because postScale multiplies it.
				target = Math.max(mFitScale, Math.min(target, mFitScale * MAX_ZOOM));
				// Scaling about the focus keeps the point between the fingers where it is on
				// screen.
				mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * 把图片缩放到完整显示并居中
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		// Also skips the call made from the ImageView constructor, before the size is known.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		// Example: a 1080×1920 view and a 2000×1000 image give min(0.54, 1.92) = 0.54, so the
		// image shows at 1080×540 and is shifted down by (1920 − 540) / 2 = 690.
		mFitScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		mMatrix.setScale(mFitScale, mFitScale);
		mMatrix.postTranslate((getWidth() - dw * mFitScale) / 2f, (getHeight() - dh * mFitScale) / 2f);
		setImageMatrix(mMatrix);
	}

	private float getScale() {
		mMatrix.getValues(mValues);
		// Only X is read because every scale applied here is uniform, so X and Y always match.
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * 比View小的方向居中，比View大的方向不留空边
	 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// The mapped rectangle is the image's current on-screen bounds.
		mMatrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		// Example: in a 1080-wide view, a 1600-wide image with left = 50 gets dx = −50, and with
		// right = 1000 it gets dx = 80.
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);

		// Focus point of the fingers still down.
		int action = event.getActionMasked();
		int count = event.getPointerCount();
		// On ACTION_POINTER_UP the lifting finger is still in the event, so its index is excluded
		// from the focus.
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float sumX = 0;
		float sumY = 0;
		for (int i = 0; i < count; i++) {
			if (i != skip) {
				sumX += event.getX(i);
				sumY += event.getY(i);
			}
		}
		// POINTER_UP always comes with at least two pointers, so down stays at least 1 and the
		// division is safe.
		int down = skip >= 0 ? count - 1 : count;
		float x = sumX / down;
		float y = sumY / down;

		// The 1% margin keeps float drift after zooming back down from counting as zoomed.
		boolean zoomed = getScale() > mFitScale * 1.01f;
		// Runs on every event, so a second finger or any zoom takes the gesture away from the
		// parent.
		getParent().requestDisallowInterceptTouchEvent(zoomed || down > 1);

		if (action == MotionEvent.ACTION_MOVE && down == mLastPointerCount && zoomed) {
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			fixTranslation();
		}
		mLastX = x;
		mLastY = y;
		mLastPointerCount = down;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mLastPointerCount = 0;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
