/*
 * A square view that draws a circular track with an arrow the user drags around it from the top,
 * plus a three-line text wheel inside the circle. Each drag event becomes an angle from 0 to 360,
 * which sets the red arc, the arrow's place and, through stepScrolling, scrolls the wheel by ten
 * pixels per degree. Releasing posts a runnable that walks the angle back to zero. The wheel keeps
 * currentItem and scrollingOffset: doScroll turns pixel offsets into item changes, and a Scroller
 * stepped by animationHandler messages drives animated scrolls, which justify snaps to an item and
 * finishScrolling clears. One TrackViewListener gets both the navigation and the wheel callbacks,
 * and onMeasure must run before drawing or touch, since it sets the radius, centres and card sizes
 * both use.
 */
package com.duowan.huanjuwan.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.duowan.huanjuwan.app.R;
import com.duowan.huanjuwan.app.common.Utils;

/**
 * 模仿wheel控件自定义的一个圆形控件。基本功能包含:只能顺时针滑动，返回时快速返回。
 */
public class TrackView extends View {

    /**
     * Used only as the log tag in getStartPointInRectState.
     */
    private static final String TAG = "OrbitView";

    /** 尺寸相关 **/
    // 默认可见item的数量
    private static final int DEF_VISIBLE_ITEMS = 3;

    // 卡片宽度的额外间距
    private static final int CARD_WIDTH_PADDING_IN_DP = 30;
    // 卡片高度的额外间距
    private static final int CARD_HEIGHT_PADDING_IN_DP = 70;
    // 文本宽度的额外间距
    private static final int TEXT_WIDTH_PADDING_IN_DP = 10;

    // Text相关
    // 默认字体大小
    private static final int DEFAULT_TEXT_SIZE = 14;
    // item文本颜色
    private static final int ITEMS_TEXT_COLOR = 0xFFCDCDCD;
    // 选中项文本颜色
    private static final int VALUE_TEXT_COLOR = 0xFF1B1B1B;
    // 行间距倍数
    private static final float SPACING_MULTI = 1.10f;
    // 额外的行间距（像素）
    private static final float SPACING_ADD = 1.0f;

    // 限制最大的角度偏移
    private static final int MAX_DELTA_DEGREE = 90;
    // 判定滚动结束的最小偏移
    private static final int MIN_DELTA_FOR_SCROLLING = 1;
    // 滚动持续时间(毫秒)
    private static final int SCROLLING_DURATION = 400;
    /** 尺寸相关 END **/

    // 中间项目高亮的颜色
    private static final int MIDDLE_ITEM_BGCOLOR = 0xAA279FDB;

    private static final int TRACK_WIDTH_IN_PX = 12;

    /**
     * Full-circle scale for getProgress: an angle of 90 gives round(5.0) = 5, and 360 gives 20.
     */
    static final int maxProgress = 20;
    /**
     * Serves two scales: wheel pixels per degree of drag in stepScrolling, and the size of the
     * return step in onTouchEvent.
     */
    private static final int DISTANCE_RATIO = 10;

    /**
     * onMeasure sets this to (viewWidth - trainImageHeight) / 2, so a value passed to setRadius
     * lasts only until the next measure pass.
     */
    private float trackRadius = 0;

    /**
     * Arrow position in degrees from the top of the track; it sets the arc length, the arrow's
     * rotation, getProgress and the return speed.
     */
    private int currentPosInAngle = 0;

    private Paint trackPaint = null;

    private PointF trackCenter = null;

    private int trackWidth = 0;

    /**
     * Arrow centre; onMeasure places it at the top of the track, and each drag event and return
     * tick moves it along the circle.
     */
    private PointF trainCenter = null;

    private Bitmap trainImage = null;
    private int trainImageWidth = 0;
    private int trainImageHeight = 0;

    /**
     * Set only on ACTION_DOWN, so when false every later move and up of that gesture is ignored.
     */
    private boolean startPointInRect = false;

    /**
     * The previous touch point; with the current one it fixes the turning direction in
     * isAntiClockwise.
     */
    private float lastMovePosX = 0;
    private float lastMovePosY = 0;

    /**
     * Degrees removed on each 10 ms tick of mRunnable.
     */
    private int decreaseStep = 1;

    /**
     * Angle change not yet reported; it is held until its size passes 1 degree, then sent and
     * cleared.
     */
    private float distance = 0f;

    private boolean isStartBackEnable = true;
    /**
     * 手指滑动监听器
     */
    public interface TrackViewListener {
        /**
         * 当手指滑动时调用
         * @param dPos 移动的角度距离
         */
        void onMoveNavigate(int dPos);

        /**
         * 当手指第一次触摸到固定的固定的位置时调用
         */
        void onStartNavigate();

        /**
         * 当手指第一次滑动返回时调用
         */
        void onStartBack();

        /**
         * 手指松开后返回起点的过程中调用
         */
        void onBackNavigate(int currPos);

        /**
         * 当手指返回停止到起点时调用;
         */
        void onStopNavigate();

        /**
         * 滑动开始时调用
         * 
         * @param wheel
         *            滚轮view
         */
        void onScrollingStarted(View wheel);

        /**
         * 滑动完成时调用
         * 
         * @param wheel
         *            滚轮view
         */
        void onScrollingFinished(View wheel);

        /**
         * 滚轮发生改变时调用
         * 
         * @param wheel
         *            滚轮view
         * @param oldValue
         *            以前的值
         * @param newValue
         *            新的值
         */
        void onWheelChanged(View wheel, int oldValue, int newValue);
    }

    public void setRadius(float radius) {
        this.trackRadius = radius;
    }

    /**
     * Constructor
     */
    public TrackView(final Context context) {
        super(context);
        init(context);
    }

    public TrackView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public TrackView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Loads the arrow bitmap and turns the dp constants into pixels with the screen density.
     * onMeasure reads the bitmap size and the paddings, so this has to run in every constructor.
     */
    private void init(Context context) {
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        trackCenter = new PointF();
        trainCenter = new PointF();
        currentPosInAngle = 0;
        trainImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.navigation_arrow);
        trainImageHeight = trainImage.getHeight();
        trainImageWidth = trainImage.getWidth();

        // trackWidth becomes the radial length of each track segment, as drawArc receives
        // trackWidth / 2 as its half height.
        trackWidth = Utils.dip2px(context, TRACK_WIDTH_IN_PX);

        density = getResources().getDisplayMetrics().density;

        itemTextSize = (int) (DEFAULT_TEXT_SIZE * density);
        valueTextSize = (int) (VALUE_TEXT_SIZE * density);
        cardWidthPadding = (int) (CARD_WIDTH_PADDING_IN_DP * density);
        cardHeightPadding = (int) (CARD_HEIGHT_PADDING_IN_DP * density);
        textWidthPadding = (int) (TEXT_WIDTH_PADDING_IN_DP * density);

        // Default scroller for wheel animations; setInterpolator replaces it.
        scroller = new Scroller(context);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Creates the paints and arrow drawables on the first draw; createLayouts and drawArrows
        // need them, so this goes first.
        initResourcesIfNecessary();
        createLayouts(textWidth);

        /**
         * 画单一整体的判断卡片的text
         */
        canvas.save();
        int leftTextPosX = cardWidthPadding;
        int topTextPosY = cardHeightPadding;

        int r = leftTextPosX + cardWidth;
        int b = topTextPosY + cardHeight;
        // Text shifted by scrollingOffset past the card edges is cut off here.
        canvas.clipRect(leftTextPosX, topTextPosY, r, b);// 设置裁剪区域

        // Moves the origin to the card's corner, so the three layout methods work in card
        // coordinates.
        canvas.translate(leftTextPosX, topTextPosY);

        drawTopLayout(canvas);
        drawMiddleLayout(canvas);
        drawBottomLayout(canvas);

        canvas.restore();

        // Order matters: arrows sit over the text, the red arc over the gray ring, and the arrow
        // icon goes last so nothing hides it.
        drawArrows(canvas);

        drawCircle(canvas);

        drawArc(canvas, currentPosInAngle);

        drawNavigateIcon(canvas, trainCenter.x, trainCenter.y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Forces a square on the smaller side: 600 wide and 800 tall gives 600 by 600.
        if (widthSize > heightSize) {
            viewWidth = heightSize;
            viewHeight = heightSize;
        } else {
            viewWidth = widthSize;
            viewHeight = widthSize;
        }

        // For a 600 px view and a 60 px tall arrow image the radius is 270, so the arrow at the
        // top spans y 0 to 60 and stays inside the view.
        trackRadius = (viewWidth - trainImageHeight) / 2f;
        trackCenter.x = viewWidth / 2;
        trackCenter.y = viewWidth / 2;

        trainCenter.x = trackCenter.x;
        trainCenter.y = trainImageHeight / 2;

        // With density 2 the paddings are 60 and 140, so a 600 px view gives a 480 by 320 card and
        // 440 px of text width.
        cardWidth = viewWidth - cardWidthPadding * 2;
        cardHeight = viewHeight - cardHeightPadding * 2;
        textWidth = cardWidth - textWidthPadding * 2;

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float currPosX = event.getX();
        float currPosY = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastMovePosX = currPosX;
            lastMovePosY = currPosY;

            // Hit area around the arrow's fixed starting spot at the top: x from centre minus the
            // image width to centre plus half of it, y from minus half the image height to one and
            // a half heights. A down event elsewhere never starts navigation, even if the arrow is
            // out on the track.
            getStartPointInRectState((int) currPosX, (int) currPosY, new RectF(trackCenter.x - trainImageWidth, -trainImageHeight / 2,
                    trackCenter.x + trainImageWidth / 2, trainImageHeight + trainImageHeight / 2));

            // 首先要判断按下的坐标是否满足在固定的位置
            if (startPointInRect && trackViewListener != null) {
                trackViewListener.onStartNavigate();
                // A new navigation, even while the last scroll runs: its release reports
                // onStartBack again, so the wheel lands on what this one draws.
                isStartBackEnable = true;
            }
        }

        // Events are still consumed so the gesture keeps arriving here, but nothing moves.
        if (!startPointInRect) {
            invalidate();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 计算移动到的方向的点的坐标;
            calculateNavigateDegree(currPosX, currPosY);

            // sin(θ - π) is -sin θ and cos(θ - π) is -cos θ, so 0 degrees is the top and 90 the
            // left point, the same mapping drawArc uses.
            trainCenter.x = (float) (Math.sin(Math.toRadians(currentPosInAngle) - Math.PI) * trackRadius + trackCenter.x);
            trainCenter.y = (float) (Math.cos(Math.toRadians(currentPosInAngle) - Math.PI) * trackRadius + trackCenter.y);

            // 记录上一个移动点的位置
            lastMovePosX = currPosX;
            lastMovePosY = currPosY;

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 判断此时的角度计算倒退的步长
            decreaseStep = (int) ((currentPosInAngle / 360f) * DISTANCE_RATIO + 1);

            // 开始返回. A return still running from an earlier release is dropped first, so only
            // one loop pulls the arrow back.
            mHandler.removeCallbacks(mRunnable);
            mHandler.post(mRunnable);

            // onStartBack fires once per navigation: a navigation's start or
            // notifyScrollingListenersAboutEnd re-arms the flag.
            if (trackViewListener != null && isStartBackEnable) {
                // 返回开始
                trackViewListener.onStartBack();
                isStartBackEnable = false;
            }
        }

        invalidate();
        return true;
    }
    
    public float getDegree() {
        return currentPosInAngle;
    }
    
    public float getAcceleratePercent() {
        return  currentPosInAngle / 360f;
    }

    public int getProgress() {
        return Math.round(currentPosInAngle / 360f * maxProgress);
    }

    Handler mHandler = new Handler();

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // One return tick; the loop posts itself again only while the angle stays above 0.
            currentPosInAngle -= decreaseStep;

            // Clamps overshoot, e.g. 4 minus a step of 6, to 0; onStopNavigate fires once, since
            // no further tick is posted.
            if (currentPosInAngle <= 0) {
                currentPosInAngle = 0;

                // 当箭头移动到起点时，回调此方法
                if (trackViewListener != null) {
                    trackViewListener.onStopNavigate();
                }
            }

            // The int casts round the arrow centre to whole pixels during the return.
            trainCenter.x = (int) (Math.sin(Math.toRadians(currentPosInAngle) - Math.PI) * trackRadius + trackCenter.x);
            trainCenter.y = (int) (Math.cos(Math.toRadians(currentPosInAngle) - Math.PI) * trackRadius + trackCenter.y);

            if (currentPosInAngle > 0) {
                if (trackViewListener != null) {
                    trackViewListener.onBackNavigate(currentPosInAngle);
                }
                // The loop runs every 10 ms on the looper of the thread that built the view; from
                // 180 degrees at 6 per tick it takes 30 ticks.
                mHandler.postDelayed(mRunnable, 10);
            }

            invalidate();
        }
    };

    private TrackViewListener trackViewListener = null;

    public void setTrackViewListener(TrackViewListener l) {
        trackViewListener = l;
    }

    /**
     * Draws the full gray ring as 3-degree segments through drawArc with 360 degrees.
     */
    private void drawCircle(Canvas canvas) {
        canvas.save();
        trackPaint.setColor(Color.parseColor("#b9b9b9"));
        drawArc(canvas, trackPaint, trackCenter, trackRadius, 360, 3, trackWidth / 2);
        canvas.restore();
    }

    private void drawNavigateIcon(Canvas canvas, float x, float y) {
        canvas.save();

        float left = x - trainImageWidth / 2;
        float top = y - trainImageHeight / 2;

        // Antialiasing and bitmap filtering smooth the arrow's edges once it is rotated.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Turns the arrow by the same angle as its place on the circle, so it keeps the
        // orientation it has at the top relative to the track.
        canvas.rotate(-currentPosInAngle, x, y);
        canvas.drawBitmap(trainImage, left, top, trackPaint);
        canvas.restore();
    }

    private void drawArc(Canvas canvas, float currentAngle) {
        canvas.save();
        trackPaint.setColor(Color.parseColor("#ec3061"));
        drawArc(canvas, trackPaint, trackCenter, trackRadius, currentAngle, 3, trackWidth / 2);
        canvas.restore();
    }

    /**
     * 画弧线
     *
     * @param canvas 画布
     * @param radius 半径
     */
    private void drawArc(Canvas canvas, Paint paint, PointF center, float radius, float currentAngle, int halfWidth, int halfHeight) {
        // 每3度画一个小矩形
        for (int i = 0; i < currentAngle; i += 3) {
            // 把角度转化为弧度
            float x = (float) (radius * Math.sin(Math.toRadians(i) - Math.PI) + center.x);
            float y = (float) (radius * Math.cos(Math.toRadians(i) - Math.PI) + center.y);

            // Segments sit at i = 0, 3, 6 and on while i < currentAngle, so 10 degrees draws four
            // and 0 draws none. Each one is 6 px along the track and trackWidth across, rotated by
            // -i around its centre so its long side stays radial.
            canvas.save();
            canvas.rotate(-i, x, y);
            canvas.drawRect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight, paint);
            canvas.restore();
        }
    }

    /**
     * Turns a touch point into the track angle and moves currentPosInAngle toward it in the
     * direction the finger turns. The raw angle is measured clockwise from straight up around
     * trackCenter, then taken as 360 minus that value. So 0 is the top and 90 the
     * left, matching where trainCenter is drawn, and the result lies in 0..360.
     */
    private void calculateNavigateDegree(float x, float y) {
        // 计算角度 逆时针角度
        float lastdegree = (float) ((float) (Math.toDegrees(Math.atan2(x - trackCenter.x, trackCenter.y - y)) + 360.0) % 360.0);

        if (lastdegree < 0) {
            lastdegree = (float) (lastdegree + Math.PI * 2);
        }

        // 顺时针角度
        int degree = 360 - Math.round(lastdegree);

        // 判断移动是否逆时针
        boolean isAntiClockwise = isAntiClockwise(x, y, lastMovePosX, lastMovePosY);

        // Angle-increasing branch. From 30, a finger at 33 gives delta 3, so onMoveNavigate(3)
        // fires and the wheel scrolls 30 px. Jumps of 90 degrees or more are dropped, which also
        // stops wrapping: at 358, passing the top gives degree 2 and delta -356, so the angle
        // stays near 360.
        if (true == isAntiClockwise) {
            int delta = degree - currentPosInAngle;
            if (delta >= 0 && delta < MAX_DELTA_DEGREE) {
                distance = distance + (degree - currentPosInAngle);

                // Single-degree steps are held back: a first change of 1 waits, and a second makes
                // 2, which is then reported.
                if (Math.abs(distance) > 1.0f) {
                    // 回调移动的角度距离
                    if (trackViewListener != null) {
                        trackViewListener.onMoveNavigate((int) distance);
                    }
                    stepScrolling((int) distance);
                    distance = 0;
                }

                currentPosInAngle = degree;
            }

        } else {
            // Angle-decreasing branch; distance goes negative, so the wheel scrolls the other way.
            // At 2, moving clockwise past the top gives degree 358 and delta -356, which is
            // rejected, so the angle cannot wrap below 0.
            int delta = currentPosInAngle - degree;
            if (delta >= 0 && delta < MAX_DELTA_DEGREE) {
                distance = distance + (degree - currentPosInAngle);

                if (Math.abs(distance) > 1.0f) {
                    // 回调移动的角度距离
                    if (trackViewListener != null) {
                        trackViewListener.onMoveNavigate((int) distance);
                    }
                    stepScrolling((int) distance);
                    distance = 0;
                }

                currentPosInAngle = degree;
            }
        }

    }

    private void getStartPointInRectState(float x, float y, RectF rect) {
        if (rect.contains(x, y)) {
            startPointInRect = true;
        } else {
            startPointInRect = false;
        }

        Utils.LogDebug(TAG, startPointInRect ? "触摸点在导航图标范围内" : "====  FAILURE  ====");
    }

    // 判断移动是否逆时针
    private boolean isAntiClockwise(float x0, float y0, float x1, float y1) {
        // z part of the cross product of current and previous points relative to the centre, in
        // screen coordinates with y down. Going from the top (0, -r) to the left (-r, 0) gives r²
        // > 0, so true means the angle is increasing.
        float dm = (x0 - trackCenter.x) * (y1 - trackCenter.y);
        float dn = (x1 - trackCenter.x) * (y0 - trackCenter.y);
        float ret = dm - dn;

        if (ret > 0) {
            return true;
        }

        return false;
    }

    /**
     * Wheel adapter
     */
    private WheelAdapter adapter = null;

    /**
     * Gets wheel adapter
     *
     * @return the adapter
     */
    public WheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * Sets wheel adapter
     *
     * @param adapter
     *            the new wheel adapter
     */
    public void setAdapter(WheelAdapter adapter) {
        // Layouts are cleared so the next draw rebuilds the text from the new adapter.
        this.adapter = adapter;
        invalidateLayouts();
        invalidate();
    }

    /**
     * Set the the specified scrolling interpolator
     *
     * @param interpolator
     *            the interpolator
     */
    public void setInterpolator(Interpolator interpolator) {
        // The current animation stops first; any queued animation message then runs on the new
        // scroller.
        scroller.forceFinished(true);
        scroller = new Scroller(getContext(), interpolator);
    }

    /**
     * 获取显示项目的数量
     */
    public int getVisibleItems() {
        return visibleItems;
    }

    /**
     * Notifies changing listeners
     *
     * @param oldValue
     *            the old wheel value
     * @param newValue
     *            the new wheel value
     */
    protected void notifyChangingListeners(int oldValue, int newValue) {
        if (trackViewListener != null) {
            trackViewListener.onWheelChanged(this, oldValue, newValue);
        }
    }

    /**
     * Notifies listeners about starting scrolling
     */
    protected void notifyScrollingListenersAboutStart() {
        if (trackViewListener != null) {
            trackViewListener.onScrollingStarted(this);
        }
    }

    /**
     * Notifies listeners about ending scrolling
     */
    protected void notifyScrollingListenersAboutEnd() {
        if (trackViewListener != null) {
            trackViewListener.onScrollingFinished(this);
        }

        isStartBackEnable = true;
    }

    /**
     * 获取当前的项目
     *
     * @return the current item
     */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Sets the current item w/o animation. Does nothing when index is wrong.
     *
     * @param index
     *            the item index
     * @param animated
     *            the animation flag
     */
    public void setCurrentItem(int index, boolean animated) {
        // With 5 items and cyclic on, -1 becomes 4 and 7 becomes 2; when not cyclic, an index out
        // of range changes nothing.
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }

        if (index < 0 || index >= adapter.getItemsCount()) {
            if (isCyclic) {
                while (index < 0) {
                    index += adapter.getItemsCount();
                }
                index %= adapter.getItemsCount();
            } else {
                return;
            }
        }
        // The non-animated path also resets scrollingOffset through invalidateLayouts.
        if (index != currentItem) {
            if (animated) {
                scroll(index - currentItem, SCROLLING_DURATION);
            } else {
                invalidateLayouts();

                currentItem = index;

                invalidate();
            }
        }
    }

    /**
     * Sets the current item w/o animation. Does nothing when index is wrong.
     *
     * @param index
     *            the item index
     */
    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Is wheel cyclic
     *
     * @return true if wheel is cyclic, otherwise false
     */
    public boolean isCyclic() {
        return isCyclic;
    }

    /**
     * Set wheel cyclic flag
     *
     * @param isCyclic
     *            the flag to set
     */
    public void setCyclic(boolean isCyclic) {
        // Layouts are cleared because wrapping changes which items can sit above and below.
        this.isCyclic = isCyclic;

        invalidate();
        invalidateLayouts();
    }

    /** Text size */
    private int itemTextSize;

    /** value size */
    private int valueTextSize;

    // Scrolling
    private boolean isScrollingPerformed;
    /**
     * Pixel shift of the three texts; positive moves them down, toward earlier items.
     */
    private int scrollingOffset;

    // Cyclic
    boolean isCyclic = true;

    // Items layouts
    private StaticLayout topLayout;
    private StaticLayout middleLayout;
    private StaticLayout bottomLayout;

    // Widths
    private int textWidth;
    /**
     * 0 means the height comes from cardHeight / visibleItems in getItemHeight.
     */
    private int itemHeight = 0;

    // Count of visible items
    private int visibleItems = DEF_VISIBLE_ITEMS;

    // Current value & label
    private int currentItem = 0;

    // Scrolling
    private Scroller scroller;
    /**
     * Scroller position handled on the last animation step; the next step moves by the difference.
     */
    private int lastScrollY;

    // Paints
    private TextPaint itemsPaint;
    private TextPaint valuePaint;

    private Paint mRectPaint;

    private int cardWidth;
    private int cardHeight;

    private int cardWidthPadding;
    private int cardHeightPadding;

    private int textWidthPadding;

    private int viewWidth;
    private int viewHeight;

    private float density;

    private Drawable leftArrowDrawable;
    private Drawable rightArrowDrawable;

    private static final int VALUE_TEXT_SIZE = 14;

    /**
     * An animated scroll runs MESSAGE_SCROLL steps, then justify switches to MESSAGE_JUSTIFY, and
     * finishScrolling ends it.
     */
    private final int MESSAGE_SCROLL = 0;
    private final int MESSAGE_JUSTIFY = 1;

    @SuppressLint("HandlerLeak")
    private Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // delta is last minus current, so a scroller running from 0 to 200 lowers
            // scrollingOffset by 200 in total, moving the wheel two items forward at a 100 px item
            // height.
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = lastScrollY - currY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }

            // scrolling is not finished when it comes to final Y
            // so, finish it manually
            if (Math.abs(currY - scroller.getFinalY()) < MIN_DELTA_FOR_SCROLLING) {
                currY = scroller.getFinalY();
                scroller.forceFinished(true);
            }
            // The same message is sent again until the scroller finishes; then the scroll phase
            // hands over to justify, and the justify phase to finishScrolling.
            if (!scroller.isFinished()) {
                animationHandler.sendEmptyMessage(msg.what);
            } else if (msg.what == MESSAGE_SCROLL) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    /**
     * Invalidates layouts
     */
    public void invalidateLayouts() {
        // Nulling the layouts makes createLayouts rebuild all three on the next draw; the offset
        // is zeroed because the texts will now match currentItem.
        topLayout = null;
        middleLayout = null;
        bottomLayout = null;
        scrollingOffset = 0;
    }

    /**
     * Initializes resources
     */
    private void initResourcesIfNecessary() {
        // Each object is made once and kept; later calls change nothing.
        if (itemsPaint == null) {
            itemsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
            itemsPaint.setTextSize(itemTextSize);
        }

        if (valuePaint == null) {
            valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
            valuePaint.setTextSize(valueTextSize);
            valuePaint.setShadowLayer(0.1f, 0, 0.1f, 0xFFC0C0C0);
        }

        if (mRectPaint == null) {
            mRectPaint = new Paint();
            mRectPaint.setColor(MIDDLE_ITEM_BGCOLOR);
            mRectPaint.setStyle(Paint.Style.FILL);

        }

        if (leftArrowDrawable == null) {
            leftArrowDrawable = getContext().getResources().getDrawable(R.drawable.arrow_left);
        }

        if (rightArrowDrawable == null) {
            rightArrowDrawable = getContext().getResources().getDrawable(R.drawable.arrow_right);
        }
    }

    /**
     * Get item height
     *
     * @return the item height
     */
    private int getItemHeight() {
        if (itemHeight != 0) {
            return itemHeight;
        }

        // A 320 px card with 3 visible items gives 106 px per item.
        return cardHeight / visibleItems;
    }

    /**
     * Creates text layouts
     *
     * @param widthItems
     *            the layout width
     */
    private void createLayouts(int widthItems) {
        // Top and bottom are rebuilt only when cleared or too wide. The middle is also rebuilt
        // whenever no scroll runs, so its text follows currentItem at rest.
        if (topLayout == null || topLayout.getWidth() > widthItems) {
            topLayout = createTextLayout(widthItems, getAdapter() != null ? getAdapter().getItem(topItem()) : "", itemsPaint);
        } else {
            topLayout.increaseWidthTo(widthItems);
        }

        if (middleLayout == null || middleLayout.getWidth() > widthItems || !isScrollingPerformed) {
            middleLayout = createTextLayout(widthItems, getAdapter() != null ? getAdapter().getItem(currentItem) : "", valuePaint);
        } else {
            middleLayout.increaseWidthTo(widthItems);
        }

        if (bottomLayout == null || bottomLayout.getWidth() > widthItems) {
            bottomLayout = createTextLayout(widthItems, getAdapter() != null ? getAdapter().getItem(bottomItem()) : "", itemsPaint);
        } else {
            bottomLayout.increaseWidthTo(widthItems);
        }
    }

    /**
     * Creates layout
     *
     * @param width
     *            the layout width
     * @param text
     *            the text to create layout for
     * @param paint
     *            the paint to be used for creating layouts
     * @return the layout
     */
    private StaticLayout createTextLayout(int width, String text, TextPaint paint) {
        // Keeps about three lines: 300 px width at a 30 px text size is 10 characters per line, so
        // text over 30 characters is cut to 30 plus "...".
        int textCountPerLine = getTextCountPerLine(width);
        int maxTextCount = textCountPerLine * 3;
        if (text.length() > maxTextCount) {
            text = text.substring(0, maxTextCount) + "...";
        }

        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, SPACING_MULTI, SPACING_ADD, false);
    }

    private int getTextCountPerLine(int width) {
        return (int) Math.floor(((double) width / itemTextSize));
    }

    /**
     * 获取顶部条目的下标索引
     */
    private int topItem() {
        // Wraps at both ends: with 5 items, item 0 has item 4 above it and item 1 below.
        // getItemsCount() is the modulus, so it must be above zero.
        return (currentItem - 1 + getAdapter().getItemsCount()) % getAdapter().getItemsCount();
    }

    /**
     * 获取底部条目的下标索引
     */
    private int bottomItem() {
        return (currentItem + 1 + getAdapter().getItemsCount()) % getAdapter().getItemsCount();
    }

    /**
     * 获取布局文本高度的一半，用于垂直居中
     */
    private int getDy(StaticLayout l) {
        // Estimates half the layout height from the line count: a 42 px text size with 2 lines
        // gives 2 * (46.2 + 1) = 94, halved to 47.
        int textHeight = (int) (l.getLineCount() * (itemTextSize * SPACING_MULTI + SPACING_ADD));
        return textHeight / 2;
    }

    private void drawArrows(Canvas canvas) {
        int delta = getDelta();

        canvas.save();

        // The arrows sit at the card's inner edges, vertically centred, and move inward by
        // getDelta as the wheel scrolls.
        int left = cardWidthPadding + delta;
        int top = canvas.getHeight() / 2 - leftArrowDrawable.getIntrinsicHeight() / 2;
        int right = left + leftArrowDrawable.getIntrinsicWidth();
        int bottom = top + leftArrowDrawable.getIntrinsicHeight();

        leftArrowDrawable.setBounds(left, top, right, bottom);
        leftArrowDrawable.draw(canvas);

        left = canvas.getWidth() - rightArrowDrawable.getIntrinsicWidth() - cardWidthPadding - delta;
        top = canvas.getHeight() / 2 - rightArrowDrawable.getIntrinsicHeight() / 2;
        right = left + rightArrowDrawable.getIntrinsicWidth();
        bottom = top + rightArrowDrawable.getIntrinsicHeight();

        rightArrowDrawable.setBounds(left, top, right, bottom);
        rightArrowDrawable.draw(canvas);

        canvas.restore();
    }

    /**
     * 根据滚动偏移计算箭头的水平摆动量（0~20像素）
     */
    private int getDelta() {
        float delta = 0;
        // Triangle wave of 0 to 20 px over each 400 px of offset: 100 gives 10, 200 gives 20, 300
        // gives 10. Java division truncates toward zero, so from -200 down result % 4 is negative
        // and the default case returns 0.
        int result = scrollingOffset / 200;
        int remainder = scrollingOffset % 200;
        switch (result % 4) {
            case 0:
                delta = remainder * 20 / 200f;
                break;
            case 1:
                delta = 20f * (1 - remainder / 200f);
                break;
            case 2:
                delta = remainder * 20 / 200f;
                break;
            case 3:
                delta = 20f * (1 - remainder / 200f);
                break;
            default:
                break;

        }
        return (int) delta;
    }

    /**
     * 绘制顶部的layout
     *
     * @param canvas
     *            画布
     */
    private void drawTopLayout(Canvas canvas) {
        canvas.save();

        // 移动到中间轴开始的坐标
        int left = textWidthPadding;
        // 在这里考虑了layout的行数量
        int top = (int) (getItemHeight() / 2f - getDy(topLayout)) + scrollingOffset;
        // The top text is centred on half an item height, the middle on cardHeight / 2 and the
        // bottom on 2.5 item heights; with three visible items these are the centres of the card's
        // three slots.
        canvas.translate(left, top);

        itemsPaint.setColor(ITEMS_TEXT_COLOR);
        itemsPaint.drawableState = getDrawableState();

        topLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * 绘制中间轴的layout
     *
     * @param canvas
     *            画布
     */
    private void drawMiddleLayout(Canvas canvas) {
        canvas.save();

        // 移动到中间轴开始的坐标
        int left = textWidthPadding;
        // 在这里考虑了layout的行数量
        int top = cardHeight / 2 - getDy(middleLayout) + scrollingOffset;

        canvas.translate(left, top);

        // The middle item is drawn gray while scrolling and dark once stopped.
        valuePaint.setColor(isScrollingPerformed ? ITEMS_TEXT_COLOR : VALUE_TEXT_COLOR);
        itemsPaint.drawableState = getDrawableState();

        middleLayout.draw(canvas);

        canvas.restore();
    }

    /**
     * 绘制底部的layout
     *
     * @param canvas
     *            画布
     */
    private void drawBottomLayout(Canvas canvas) {
        canvas.save();

        // 移动到中间轴开始的坐标
        int left = textWidthPadding;
        // 在这里考虑了layout的行数量
        int top = getItemHeight() * 2 + (int) (getItemHeight() / 2f) - getDy(bottomLayout) + scrollingOffset;
        canvas.translate(left, top);

        itemsPaint.setColor(ITEMS_TEXT_COLOR);
        itemsPaint.drawableState = getDrawableState();

        bottomLayout.draw(canvas);

        canvas.restore();
    }

    /**
     * Do scroll
     *
     * @param delta
     *            the scrolling delta
     */
    private void doScroll(int delta) {
        // Whole items crossed become an item change. With 100 px items, item 3 and offset 250 give
        // count 2, item 1 and 50 px left over. Cyclic with 5 items, item 0 and offset 150 lands on
        // item 4. adapter must be set, as it is read here.
        scrollingOffset += delta;

        int count = scrollingOffset / getItemHeight();
        int pos = currentItem - count;
        if (isCyclic && adapter.getItemsCount() > 0) {
            // fix position by rotating
            while (pos < 0) {
                pos += adapter.getItemsCount();
            }
            pos %= adapter.getItemsCount();
        } else if (isScrollingPerformed) {
            if (pos < 0) {
                count = currentItem;
                pos = 0;
            } else if (pos >= adapter.getItemsCount()) {
                count = currentItem - adapter.getItemsCount() + 1;
                pos = adapter.getItemsCount() - 1;
            }
        } else {
            // fix position
            pos = Math.max(pos, 0);
            pos = Math.min(pos, adapter.getItemsCount() - 1);
        }

        // Kept aside because setCurrentItem clears layouts and zeroes scrollingOffset.
        int offset = scrollingOffset;
        if (pos != currentItem) {
            setCurrentItem(pos, false);
        } else {
            invalidate();
        }

        // update offset
        scrollingOffset = offset - getItemHeight() * count;

        // Keeps a large offset between one and two view heights: at a 500 px height, 1200 becomes
        // 700.
        if (scrollingOffset > getHeight()) {
            scrollingOffset = scrollingOffset % getHeight() + getHeight();
        }
    }

    /**
     * Scroller will be stopped in the middle of item so we should stop it here
     */
    private void justify() {
        if (adapter == null) {
            return;
        }

        lastScrollY = 0;
        int offset = scrollingOffset;
        int itemHeight = getItemHeight();
        // Snaps to the nearer item. With 100 px items, an offset of 30 scrolls back 30 to rest.
        // With 70 and a cyclic wheel, it becomes 70 - 101 = -31, which carries the wheel one item
        // back and leaves 1 px for finishScrolling to clear.
        boolean needToIncrease = offset > 0 ? currentItem < adapter.getItemsCount() : currentItem > 0;
        if ((isCyclic || needToIncrease) && Math.abs((float) offset) > (float) itemHeight / 2) {
            if (offset < 0) {
                offset += itemHeight + MIN_DELTA_FOR_SCROLLING;
            } else {
                offset -= itemHeight + MIN_DELTA_FOR_SCROLLING;
            }
        }
        // Offsets of 1 px or less finish at once instead of starting another animation.
        if (Math.abs(offset) > MIN_DELTA_FOR_SCROLLING) {
            scroller.startScroll(0, 0, 0, offset, SCROLLING_DURATION);
            setNextMessage(MESSAGE_JUSTIFY);
        } else {
            finishScrolling();
        }
    }

    /**
     * Set next message to queue. Clears queue before.
     *
     * @param message
     *            the message to set
     */
    private void setNextMessage(int message) {
        clearMessages();
        animationHandler.sendEmptyMessage(message);
    }

    /**
     * Clears messages from queue
     */
    private void clearMessages() {
        animationHandler.removeMessages(MESSAGE_SCROLL);
        animationHandler.removeMessages(MESSAGE_JUSTIFY);
    }

    /**
     * Finishes scrolling
     */
    void finishScrolling() {
        // The end callback fires only when a scroll was started; the layouts are reset either way.
        if (isScrollingPerformed) {
            notifyScrollingListenersAboutEnd();
            isScrollingPerformed = false;
        }

        invalidateLayouts();
        invalidate();
    }

    /**
     * 在给定的时间内滚动指定数目的项目
     * 
     * @param itemsToScroll
     *            要滚动的项目数目（负/ 正）
     * @param time
     *            滚动持续时间
     */
    public void scroll(int itemsToScroll, int time) {
        scroller.forceFinished(true);
        // Starts from the current offset and ends at itemsToScroll * itemHeight. With 2 items at
        // 100 px from offset 0, the scroller runs 0 to 200, which handleMessage turns into a 200
        // px decrease of scrollingOffset.
        lastScrollY = scrollingOffset;
        int offset = itemsToScroll * getItemHeight();

        scroller.startScroll(0, lastScrollY, 0, offset - lastScrollY, time);
        setNextMessage(MESSAGE_SCROLL);

        startScrolling();
    }

    /**
     * Starts scrolling notifications
     */
    private void startScrolling() {
        // The start callback fires once per scroll, until finishScrolling clears the flag.
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            notifyScrollingListenersAboutStart();
        }
    }

    /**
     * 从第0项开始滚动多圈，最后停在选中的下标
     * 
     * @param selectedIndex
     *            选中的下标
     */
    public void startScrolling(int selectedIndex) {
        // Starting from item 0, n² + selectedIndex steps is a whole number of turns plus
        // selectedIndex. With 5 items and index 2, that is 27 steps over 2000 ms, ending on 2 when
        // cyclic. An adapter must be set. A drag may have left an offset on item 0, which
        // setCurrentItem(0) alone would keep.
        scrollingOffset = 0;
        setCurrentItem(0);
        int step = adapter.getItemsCount() * adapter.getItemsCount() + selectedIndex;
        scroll(step, 2000);
    }

    /**
     * 按角度距离滚动相应的位移
     * 
     * @param distance
     *            角度距离
     */
    public void stepScrolling(int distance) {
        // Marks the wheel as scrolling first, so doScroll clamps instead of resetting, then moves
        // it 10 px per degree: 3 degrees gives 30 px, with no animation.
        startScrolling();

        // 将角度距离放大为滚动的像素偏移
        int delta = distance * DISTANCE_RATIO;
        doScroll(delta);
    }

}
