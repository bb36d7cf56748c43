/*
 * Animates a view's layout height from a start to an end value by interpolated time, requesting
 * layout on each frame; a collapse also sets the view GONE once it finishes.
 */
package com.duowan.huanjuwan.app.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 展开/收起动画：改变View的高度。type为EXPAND时从0展开到目标高度，为COLLAPSE时从当前高度收起并最终GONE。
 */
public class ExpandCollapseAnimation extends Animation {

	public static final int EXPAND = 0;
	public static final int COLLAPSE = 1;

	private final View mView;
	private final int mType;
	private final int mStartHeight;
	private final int mEndHeight;

	public ExpandCollapseAnimation(View view, int type) {
		// The target height is only used by EXPAND, so an expand built with this constructor ends
		// at height 0.
		this(view, type, 0);
	}

	public ExpandCollapseAnimation(View view, int type, int targetHeight) {
		mView = view;
		mType = type;
		if (type == EXPAND) {
			mStartHeight = 0;
			mEndHeight = targetHeight;
			// Starts from nothing and is shown at once, so the caller sees it as visible.
			view.getLayoutParams().height = 0;
			view.setVisibility(View.VISIBLE);
		} else {
			// A collapse starts from the laid-out height, so the view should already have been
			// laid out.
			mStartHeight = view.getHeight();
			mEndHeight = 0;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = mView.getLayoutParams();
		// Halfway through a collapse from 200px the height is 200 + (0 - 200) * 0.5 = 100px.
		params.height = (int) (mStartHeight + (mEndHeight - mStartHeight) * interpolatedTime);
		if (interpolatedTime >= 1f && mType == COLLAPSE) {
			mView.setVisibility(View.GONE);
		}
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
