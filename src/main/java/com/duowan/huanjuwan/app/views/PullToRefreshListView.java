/*
 * ListView with a pull-down header and a load-more footer, both built in code. While dragging at
 * the top, the header's content height grows by the finger movement divided by PULL_RESISTANCE;
 * release above mHeaderHeight starts a refresh and the header animates to full height, otherwise
 * back to 0. Load-more starts from a footer click or the list settling with the footer visible,
 * and is refused while refreshing, loading, completed, hidden, disabled or without a listener. The
 * flags mRefreshing, mLoadingMore, mLoadCompleted and mFooterHidden choose hint texts and
 * spinners, and the stop and completion methods reset them.
 */
package com.duowan.huanjuwan.app.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新、滑到底部加载更多的ListView。头部和底部View在代码中创建。
 * 数据由ListViewDataChangedListener加载，加载完成后调用stopRefresh/stopLoadMore，
 * 没有更多数据时调用loadingCompleted。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface ListViewDataChangedListener {
		void onRefresh();

		void onLoadMore();
	}

	// 下拉阻尼：手指移动距离与头部增高的比例
	private static final float PULL_RESISTANCE = 1.8f;
	// 头部刷新时的高度(dp)，下拉超过它松手即刷新
	private static final int HEADER_HEIGHT_DP = 60;
	private static final int FOOTER_HEIGHT_DP = 50;
	private static final int RESET_DURATION = 300;
	private static final int HINT_COLOR = 0xFF888888;
	private static final int SEGMENT_COLOR = 0xFFDDDDDD;

	private static final String HEADER_HINT_NORMAL = "下拉刷新";
	private static final String HEADER_HINT_READY = "松开刷新";
	private static final String HEADER_HINT_REFRESHING = "正在刷新...";
	private static final String FOOTER_HINT_NORMAL = "上拉加载更多";
	private static final String FOOTER_HINT_LOADING = "正在加载...";
	private static final String FOOTER_HINT_COMPLETED = "已全部加载";

	private ListViewDataChangedListener mListener;

	private LinearLayout mHeaderContent;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private int mHeaderHeight;
	private ValueAnimator mHeaderAnimator;

	private LinearLayout mFooterContent;
	private View mFooterSegment;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;

	private boolean mPullRefreshEnable = true;
	private boolean mPullLoadEnable = true;
	private boolean mRefreshing = false;
	private boolean mLoadingMore = false;
	// 没有更多数据了
	private boolean mLoadCompleted = false;
	/**
	 * Set by hideFooterView and cleared again by stopRefresh or stopLoadMore.
	 */
	private boolean mFooterHidden = false;

	/**
	 * -1 marks that no touch is being tracked.
	 */
	private float mLastY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = getResources().getDisplayMetrics().density;
		mHeaderHeight = (int) (HEADER_HEIGHT_DP * density);
		int padding = (int) (10 * density);

		// The header content sits in a wrapper so that a height of 0 really hides it.
		LinearLayout header = new LinearLayout(context);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		mHeaderContent.setPadding(0, 0, 0, padding);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderHint = createHint(context, padding);
		mHeaderContent.addView(mHeaderProgress);
		mHeaderContent.addView(mHeaderHint);
		// Height 0 at the start keeps the header closed until a pull.
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// The header is not selectable and is list position 0, which the pull check in
		// onTouchEvent relies on.
		addHeaderView(header, null, false);
		updateHeader(0);

		LinearLayout footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.VERTICAL);
		mFooterSegment = new View(context);
		mFooterSegment.setBackgroundColor(SEGMENT_COLOR);
		mFooterSegment.setVisibility(View.GONE);
		mFooterContent = new LinearLayout(context);
		mFooterContent.setGravity(Gravity.CENTER);
		mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFooterHint = createHint(context, padding);
		mFooterContent.addView(mFooterProgress);
		mFooterContent.addView(mFooterHint);
		// A footer click goes through the same guards as a load started by scrolling.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The divider is at least 1px tall even where density is below 1.
		footer.addView(mFooterSegment, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) density)));
		footer.addView(mFooterContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (FOOTER_HEIGHT_DP * density)));
		addFooterView(footer, null, false);
		updateFooter();

		setOnScrollListener(this);
	}

	private TextView createHint(Context context, int padding) {
		TextView hint = new TextView(context);
		hint.setTextColor(HINT_COLOR);
		hint.setPadding(padding, 0, 0, 0);
		return hint;
	}

	public void setListViewDataChangedListener(ListViewDataChangedListener listener) {
		mListener = listener;
		updateFooter();
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
		// While a refresh runs the header is left in place; stopRefresh closes it later.
		if (!enable && !mRefreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		updateFooter();
	}

	/**
	 * 显示或隐藏底部View顶端的分隔线
	 */
	public void setFooterSegmentVisibility(int visibility) {
		mFooterSegment.setVisibility(visibility);
	}

	/**
	 * 进入页面时自动显示刷新状态并开始刷新
	 */
	public void firstAutoRefreshing() {
		// Scrolls to the top first so the growing header is in view.
		setSelection(0);
		animateHeaderTo(mHeaderHeight);
		startRefresh();
	}

	public void stopRefresh() {
		mFooterHidden = false;
		// With no refresh running, the header height is left as it is.
		if (mRefreshing) {
			mRefreshing = false;
			animateHeaderTo(0);
		}
		updateFooter();
	}

	public void stopLoadMore() {
		mFooterHidden = false;
		mLoadingMore = false;
		updateFooter();
	}

	/**
	 * 没有更多数据：底部显示已全部加载，不再加载更多，直到下一次刷新
	 */
	public void loadingCompleted() {
		mLoadCompleted = true;
		mLoadingMore = false;
		updateFooter();
	}

	public void hideFooterView() {
		mFooterHidden = true;
		mLoadingMore = false;
		updateFooter();
	}

	private void startRefresh() {
		mRefreshing = true;
		// A refresh starts the list over, so more pages may follow again.
		mLoadCompleted = false;
		updateHeader(mHeaderHeight);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Each guard stops an extra request, e.g. a load during a refresh, or one after
		// loadingCompleted until the next refresh clears mLoadCompleted.
		if (mListener == null || !mPullLoadEnable || mFooterHidden || mLoadCompleted || mLoadingMore || mRefreshing) {
			return;
		}
		mLoadingMore = true;
		updateFooter();
		mListener.onLoadMore();
	}

	private void updateFooter() {
		// The footer row stays in the list; only its content is hidden, so a divider made visible
		// stays.
		boolean show = mPullLoadEnable && !mFooterHidden && mListener != null;
		mFooterContent.setVisibility(show ? View.VISIBLE : View.GONE);
		mFooterProgress.setVisibility(mLoadingMore ? View.VISIBLE : View.GONE);
		// Loading takes precedence over completed, which takes precedence over the normal prompt.
		if (mLoadingMore) {
			mFooterHint.setText(FOOTER_HINT_LOADING);
		} else if (mLoadCompleted) {
			mFooterHint.setText(FOOTER_HINT_COMPLETED);
		} else {
			mFooterHint.setText(FOOTER_HINT_NORMAL);
		}
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Negative heights from an upward drag are clamped to 0.
		params.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(params);
		updateHeader(params.height);
	}

	private void updateHeader(int height) {
		mHeaderProgress.setVisibility(mRefreshing ? View.VISIBLE : View.GONE);
		if (mRefreshing) {
			mHeaderHint.setText(HEADER_HINT_REFRESHING);
		} else if (height > mHeaderHeight) {
			// Shown only strictly above the full height, matching the release check in
			// onTouchEvent.
			mHeaderHint.setText(HEADER_HINT_READY);
		} else {
			mHeaderHint.setText(HEADER_HINT_NORMAL);
		}
	}

	private void animateHeaderTo(int height) {
		// Cancelling first stops an older animation from writing heights after this one starts.
		if (mHeaderAnimator != null) {
			mHeaderAnimator.cancel();
		}
		// Starts from the current height, so a release mid-pull animates from wherever the finger
		// left it.
		mHeaderAnimator = ValueAnimator.ofInt(getHeaderHeight(), height);
		mHeaderAnimator.setDuration(RESET_DURATION);
		mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderHeight((Integer) animation.getAnimatedValue());
			}
		});
		mHeaderAnimator.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The down event may have gone to a row, so the first move can start the tracking.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is from the last move event, so each move adds only its own distance.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header grows only while row 0 is shown, and an upward drag is followed only
			// while the header is still open.
			if (mPullRefreshEnable && mListener != null && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				if (mHeaderAnimator != null) {
					mHeaderAnimator.cancel();
				}
				// With resistance 1.8, a 90px finger move adds 50px to the header.
				setHeaderHeight((int) (getHeaderHeight() + deltaY / PULL_RESISTANCE));
				// Keeps the list pinned at the top so rows do not scroll while the header grows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getHeaderHeight() > 0) {
				// Releasing at 130px when the full height is 120px starts a refresh; at exactly
				// 120px it does not.
				if (!mRefreshing && getHeaderHeight() > mHeaderHeight) {
					startRefresh();
				}
				// While refreshing the header rests at its full height, otherwise it goes away.
				animateHeaderTo(mRefreshing ? mHeaderHeight : 0);
			}
			break;
		}
		// The event still reaches the ListView so row clicks and normal scrolling keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more when a scroll by the user ends with the footer in view.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			// getCount() includes the header and footer rows, so the last position is the footer
			// itself.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
