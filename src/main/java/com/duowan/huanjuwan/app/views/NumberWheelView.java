/*
 * Wheel that takes its item views from a WheelViewAdapter and moves with touches: a
 * GestureDetector turns drags into doScroll() calls and flings into a scroller run driven by
 * MESSAGE_SCROLL, and a lifted finger the detector does not consume calls justify(). Each item is
 * drawn by measuring and laying out one reused view at the slot size and drawing it onto the
 * canvas. setCurrentItem tells each changing listener the old and new index, only when the index
 * really changes.
 */
package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 可用手指拖动、甩动的数字滚轮，条目是WheelViewAdapter提供的View。当前项改变时通知OnWheelChangedListener。
 */
public class NumberWheelView extends WheelView {

	private static final int VISIBLE_ITEMS = 5;
	private static final int ITEM_HEIGHT_DP = 40;

	private WheelViewAdapter viewAdapter;
	// 条目逐个画完即可复用，所以各用一个View
	private View itemView;
	private View emptyView;
	private GestureDetector gestureDetector;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	/**
	 * Any adapter data change only redraws; the item count is read from the adapter on demand.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidate();
		}

		@Override
		public void onInvalidated() {
			invalidate();
		}
	};

	public NumberWheelView(Context context) {
		super(context);
		init(context);
	}

	public NumberWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NumberWheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		visibleItems = VISIBLE_ITEMS;
		defItemHeight = (int) (ITEM_HEIGHT_DP * density);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling.
				if (isScrollingPerformed) {
					scroller.forceFinished(true);
					clearMessages();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				// The fling starts at 0 with lastScrollY reset to match, and bounds of half the
				// int range let it run in either direction without being clipped.
				scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				setNextMessage(MESSAGE_SCROLL);
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		viewAdapter.registerDataSetObserver(dataObserver);
		// Dropping the cached views makes the new adapter build its own rather than get views from
		// the old one as convertView.
		itemView = null;
		emptyView = null;
		scrollingOffset = 0;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected int getItemsCount() {
		return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
	}

	@Override
	public void setCurrentItem(int index) {
		int old = currentItem;
		super.setCurrentItem(index);
		if (currentItem != old) {
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
	}

	@Override
	protected void drawItem(Canvas canvas, int index, int width, int height) {
		View view;
		if (index >= 0) {
			// A negative index draws the adapter's empty item instead of a real one.
			view = itemView = viewAdapter.getItem(index, itemView, null);
		} else {
			view = emptyView = viewAdapter.getEmptyItem(emptyView, null);
		}
		if (view == null) {
			return;
		}
		// The view is not attached to any parent, so it is measured and laid out by hand at
		// exactly the slot size before drawing.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		view.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even when disabled or empty, so they do not pass to views below.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			justify();
		}
		return true;
	}
}
