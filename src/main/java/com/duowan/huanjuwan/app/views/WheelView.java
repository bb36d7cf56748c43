/*
 * Draws a vertical column of adapter strings around a tinted middle band and animates it with a
 * Scroller driven by a Handler message loop. The position is currentItem plus the pixel remainder
 * scrollingOffset: doScroll adds pixel deltas and moves currentItem by every whole item height
 * crossed. A MESSAGE_SCROLL run ends in justify, which snaps the leftover offset with a
 * MESSAGE_JUSTIFY run, and that run ends in finishScrolling. startScrolling and finishScrolling
 * tell the listeners once per run. onDraw reads both fields on every frame and fades items by
 * their distance from the middle.
 */
package com.duowan.huanjuwan.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮控件，显示WheelAdapter的文本条目，中间一项为当前项。
 * startScrolling(index)从第0项转若干圈后停在index，滚动过程通知OnWheelScrollListener。
 */
public class WheelView extends View {

	// 默认可见条目数
	private static final int DEF_VISIBLE_ITEMS = 3;
	// 自适应高度时每个条目的高度(dp)
	private static final int DEF_ITEM_HEIGHT_DP = 60;
	// 文本左右留白(dp)
	private static final int TEXT_PADDING_DP = 10;
	private static final int DEFAULT_TEXT_SIZE = 16;
	private static final int VALUE_TEXT_COLOR = 0xFF1B1B1B;
	// 中间条目的底色
	private static final int MIDDLE_ITEM_BGCOLOR = 0x22279FDB;
	// 离中间一项一格远的条目的透明度
	private static final int SIDE_ITEM_ALPHA = 100;

	// 判定滚动结束的最小偏移
	private static final int MIN_DELTA_FOR_SCROLLING = 1;
	// 对齐滚动持续时间(毫秒)
	private static final int SCROLLING_DURATION = 400;
	// startScrolling的滚动持续时间(毫秒)
	private static final int SPIN_DURATION = 2000;
	// 动画帧间隔(毫秒)
	private static final int FRAME_DELAY = 16;

	/**
	 * The message's what records the phase, which decides what follows once the Scroller finishes.
	 */
	protected static final int MESSAGE_SCROLL = 0;
	protected static final int MESSAGE_JUSTIFY = 1;

	private WheelAdapter adapter = null;
	protected int visibleItems = DEF_VISIBLE_ITEMS;
	/**
	 * Item height used when the height is unconstrained and before the first layout.
	 */
	protected int defItemHeight;
	protected float density;
	protected int currentItem = 0;
	/**
	 * When set, indices wrap modulo the item count in drawing, setCurrentItem and doScroll.
	 */
	boolean isCyclic = false;

	// 正偏移表示内容下移(朝前面的条目)
	protected int scrollingOffset;
	/**
	 * True from startScrolling to finishScrolling; the listener loops fire only when this flips.
	 */
	protected boolean isScrollingPerformed;
	protected Scroller scroller;
	/**
	 * Scroller Y at the previous message; each frame scrolls by the difference from it.
	 */
	protected int lastScrollY;

	private TextPaint textPaint;
	private Paint middlePaint;

	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		density = getResources().getDisplayMetrics().density;
		defItemHeight = (int) (DEF_ITEM_HEIGHT_DP * density);
		scroller = new Scroller(context);

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		textPaint.setTextSize(DEFAULT_TEXT_SIZE * density);
		textPaint.setColor(VALUE_TEXT_COLOR);

		middlePaint = new Paint();
		middlePaint.setColor(MIDDLE_ITEM_BGCOLOR);
		middlePaint.setStyle(Paint.Style.FILL);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Only the offset is reset; currentItem keeps its old value even if the new adapter is
		// shorter.
		scrollingOffset = 0;
		invalidate();
	}

	protected int getItemsCount() {
		return adapter != null ? adapter.getItemsCount() : 0;
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setInterpolator(Interpolator interpolator) {
		scroller.forceFinished(true);
		// Later animations use this scroller and its interpolator.
		scroller = new Scroller(getContext(), interpolator);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/**
	 * 不带动画地设置当前项。非循环时越界的下标被忽略，循环时取模。
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// Example with 5 items: −1 gives (−1 + 5) % 5 = 4, and 7 gives 2.
			index = (index % count + count) % count;
		}
		// The same index leaves a partial offset untouched.
		if (index != currentItem) {
			currentItem = index;
			scrollingOffset = 0;
			invalidate();
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 从第0项开始滚动多圈，最后停在选中的下标
	 */
	public void startScrolling(int selectedIndex) {
		// n * n + selectedIndex items from item 0 is a whole number of turns plus selectedIndex.
		setCurrentItem(0);
		int count = getItemsCount();
		// Example: 5 items with index 3 selected scroll 5 × 5 + 3 = 28 items, that is five full
		// turns plus 3.
		scroll(count * count + selectedIndex, SPIN_DURATION);
	}

	/**
	 * 在给定时间内向后滚动指定数目的条目
	 */
	private void scroll(int itemsToScroll, int time) {
		// The running animation is cut off, and lastScrollY restarts at 0 to match the start Y
		// passed to startScroll.
		scroller.forceFinished(true);
		lastScrollY = 0;
		// The offset left over is included, so the run ends exactly on an item.
		scroller.startScroll(0, 0, 0, itemsToScroll * getItemHeight() + scrollingOffset, time);
		// Starts the frame loop at once; the MESSAGE_SCROLL what sends it to justify when it ends.
		setNextMessage(MESSAGE_SCROLL);
		startScrolling();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Desired height is one default item per visible row, for example 3 × 120 = 360 px at
		// density 2.
		int height = resolveSize(defItemHeight * visibleItems, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	protected int getItemHeight() {
		// Integer division: a height of 500 with 3 items gives 166, and the 2 px left over are
		// split around the centred middle band.
		return getHeight() > 0 ? getHeight() / visibleItems : defItemHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int itemHeight = getItemHeight();
		int width = getWidth();
		int middleTop = (getHeight() - itemHeight) / 2;
		canvas.drawRect(0, middleTop, width, middleTop + itemHeight, middlePaint);
		if (count == 0) {
			return;
		}

		// One extra item on each side covers the part shown while scrolling.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			// Example: itemHeight 100, view 300 tall, offset −30 puts item i = 1 at top 100 + 100
			// − 30 = 170.
			int top = middleTop + i * itemHeight + scrollingOffset;
			int index = currentItem + i;
			if (isCyclic) {
				index = (index % count + count) % count;
			}
			// Items fade with their distance from the middle.
			float distance = Math.min(Math.abs(top - middleTop) / (float) itemHeight, 1f);
			// Example: distance 0.5 gives 255 − 155 × 0.5 = 177.5, cut to 177; items one or more
			// item heights away get 100.
			int alpha = (int) (255 - (255 - SIDE_ITEM_ALPHA) * distance);
			// The layer applies the fade to the whole item, and the clip keeps wrapped text out of
			// its neighbours. restoreToCount undoes the layer, clip and translate together.
			int saved = canvas.saveLayerAlpha(0, top, width, top + itemHeight, alpha);
			canvas.clipRect(0, top, width, top + itemHeight);
			canvas.translate(0, top);
			// Past either end of a non-cyclic wheel the index becomes −1, which draws a blank row.
			drawItem(canvas, index >= 0 && index < count ? index : -1, width, itemHeight);
			canvas.restoreToCount(saved);
		}
	}

	/**
	 * 在(0,0,width,height)内画一个条目，index为-1时是两端之外的空白项
	 */
	protected void drawItem(Canvas canvas, int index, int width, int height) {
		// An index of 0 or more arrives only when getItemsCount found an adapter.
		String text = index >= 0 ? adapter.getItem(index) : null;
		if (text == null) {
			return;
		}
		int padding = (int) (TEXT_PADDING_DP * density);
		// Text wraps to the width less the padding on both sides; the max with 0 keeps a very
		// narrow view from getting a negative width.
		StaticLayout layout = new StaticLayout(text, textPaint, Math.max(width - padding * 2, 0),
				Layout.Alignment.ALIGN_CENTER, 1.1f, 1.0f, false);
		// Centres the laid-out text block vertically within the item.
		canvas.translate(padding, (height - layout.getHeight()) / 2);
		layout.draw(canvas);
	}

	/**
	 * 按像素滚动，越过整个条目时换当前项
	 */
	protected void doScroll(int delta) {
		scrollingOffset += delta;
		int itemHeight = getItemHeight();
		// Division truncates toward zero. Example: itemHeight 100 and offset −250 give count −2,
		// so pos is two items later and −50 is left in the offset.
		int count = scrollingOffset / itemHeight;
		int pos = currentItem - count;
		int itemsCount = getItemsCount();
		if (isCyclic && itemsCount > 0) {
			pos = (pos % itemsCount + itemsCount) % itemsCount;
		} else {
			// The excess past either end stays in the offset.
			if (pos < 0) {
				// Non-cyclic clamp: count becomes the items actually moved. Example: currentItem 1
				// and count 3 give pos −2, so only 1 item moves and the rest stays in the offset.
				count = currentItem;
				pos = 0;
			} else if (pos >= itemsCount) {
				count = currentItem - itemsCount + 1;
				pos = itemsCount - 1;
			}
		}
		// setCurrentItem resets scrollingOffset to 0, so the offset is saved first and then
		// restored less the pixels used up.
		int offset = scrollingOffset;
		if (pos != currentItem) {
			setCurrentItem(pos);
		}
		scrollingOffset = offset - count * itemHeight;
		invalidate();
	}

	/**
	 * 滚动停在条目中间时对齐到最近的条目
	 */
	protected void justify() {
		lastScrollY = 0;
		int offset = scrollingOffset;
		int itemHeight = getItemHeight();
		// A positive offset leans toward the earlier item, so a neighbour exists when currentItem
		// is above 0; a negative one needs a later item.
		boolean hasNeighbour = offset > 0 ? currentItem > 0 : currentItem < getItemsCount() - 1;
		// Past half an item the snap goes on to the neighbour instead of back.
		if ((isCyclic || hasNeighbour) && Math.abs(offset) > itemHeight / 2) {
			// Example: itemHeight 100 and offset −70 become 30. Scrolling 30 then moves on to the
			// next item, whereas −70 would scroll back to the current one.
			offset += offset < 0 ? itemHeight : -itemHeight;
		}
		// Within one pixel counts as aligned, and the offset is simply zeroed.
		if (Math.abs(offset) > MIN_DELTA_FOR_SCROLLING) {
			scroller.startScroll(0, 0, 0, offset, SCROLLING_DURATION);
			setNextMessage(MESSAGE_JUSTIFY);
		} else {
			scrollingOffset = 0;
			finishScrolling();
		}
	}

	protected void setNextMessage(int message) {
		// Removing any queued frame first keeps only one loop running.
		clearMessages();
		animationHandler.sendEmptyMessage(message);
	}

	protected void clearMessages() {
		animationHandler.removeMessages(MESSAGE_SCROLL);
		animationHandler.removeMessages(MESSAGE_JUSTIFY);
	}

	protected void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	protected void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	@SuppressLint("HandlerLeak")
	private Handler animationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Applies the Scroller's change since the last message; a growing Y moves to later items.
			scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			// While Y grows the delta is negative, which in doScroll moves toward later items.
			int delta = lastScrollY - currY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			// Ends the run once within a pixel of the target instead of waiting out the last
			// frames.
			if (Math.abs(currY - scroller.getFinalY()) < MIN_DELTA_FOR_SCROLLING) {
				scroller.forceFinished(true);
			}
			if (!scroller.isFinished()) {
				animationHandler.sendEmptyMessageDelayed(msg.what, FRAME_DELAY);
			} else if (msg.what == MESSAGE_SCROLL) {
				// A finished spin is always snapped to an item; a finished snap only ends the run.
				justify();
			} else {
				finishScrolling();
			}
		}
	};
}
