/*
 * Draws one dot per real page of the bound ViewPager, filling the dot of the current page, and
 * passes page change callbacks on to an optional listener. The real count comes from
 * InfiniteAdapter.getRealCount() when the adapter is one, otherwise from getCount(), and is read
 * again on every measure and draw. mCurrentPage keeps the pager's own position, which may be
 * virtual, and the filled dot is that position modulo the real count. setViewPager must be called
 * before setCurrentItem or setInitCurrentItem, since both call into the pager.
 */
package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆点页面指示器。绑定InfiniteAdapter时只画真实页数个圆点，当前点为虚拟页 % 真实页数。
 */
public class CirclePageIndicator extends View implements PageIndicator {

	/**
	 * These dp sizes are turned into pixels in init() by the screen density.
	 */
	private static final float RADIUS_DP = 3.5f;
	private static final float GAP_DP = 8f;
	private static final int PAGE_COLOR = 0x88FFFFFF;
	private static final int FILL_COLOR = 0xFFFFFFFF;

	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private float mGap;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	// 虚拟页下标
	private int mCurrentPage;

	public CirclePageIndicator(Context context) {
		super(context);
		init();
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		mRadius = RADIUS_DP * density;
		mGap = GAP_DP * density;
		mPaintPage.setColor(PAGE_COLOR);
		mPaintFill.setColor(FILL_COLOR);
	}

	private int getRealCount() {
		PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
		if (adapter == null) {
			// No pager or no adapter means zero dots, so the view measures to its padding and
			// draws nothing.
			return 0;
		}
		if (adapter instanceof InfiniteAdapter) {
			return ((InfiniteAdapter) adapter).getRealCount();
		}
		return adapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getRealCount();
		// Width is each dot's diameter plus the gaps between dots: 4 dots at radius 7px and gap
		// 16px give 56 + 48 = 104px plus padding.
		int width = getPaddingLeft() + getPaddingRight() + (int) (count * 2 * mRadius + Math.max(count - 1, 0) * mGap);
		int height = getPaddingTop() + getPaddingBottom() + (int) (2 * mRadius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The count is read on every draw, as the banners can change without a notify here.
		int count = getRealCount();
		if (count == 0) {
			return;
		}
		// With 3 real pages and virtual page 1000, dot 1000 % 3 = 1 is filled.
		int current = mCurrentPage % count;
		float step = 2 * mRadius + mGap;
		float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// Centres the row of dots: its width is step * count minus the trailing gap, and adding
		// mRadius moves from the left edge to the first centre.
		float startX = getPaddingLeft() + (contentWidth - (step * count - mGap)) / 2 + mRadius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(startX + i * step, cy, mRadius, i == current ? mPaintFill : mPaintPage);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again returns early, so the listener is not added twice.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	/**
	 * 不带动画地跳到指定的虚拟页
	 */
	public void setInitCurrentItem(int item) {
		mViewPager.setCurrentItem(item, false);
		mCurrentPage = item;
		invalidate();
	}

	/**
	 * 当前的虚拟页下标
	 */
	public int getCurrentPage() {
		return mCurrentPage;
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
