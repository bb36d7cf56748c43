/*
 * Draws a filled bar from the left edge to the width set by setWidth, plus a 5-pixel cursor placed
 * at cursorTime/maxTime of the measured width. The setters only store values, so callers must
 * invalidate to redraw. reset is the exception: it clears the bar width and invalidates itself.
 */
package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.duowan.huanjuwan.app.R;

public class ProgressView extends View {
    private final Paint mPaint = new Paint();
    private int shouldBeWidth = 0;
    private int maxTime = 0;
    private int cursorTime = 0;

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setWidth(int width) {
        this.shouldBeWidth = width;
    }

    public void setCursorTime(int cursorTime, int maxTime) {
        this.cursorTime = cursorTime;
        this.maxTime = maxTime;
    }
    
    private int barColor;
    private int cursorColor;
    
    private void init() {
        barColor = getResources().getColor(R.color.purple_blue);
        cursorColor = getResources().getColor(R.color.white);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // A width of 0 draws no bar.
        if (shouldBeWidth > 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(barColor);
            canvas.drawRect(0, 0, shouldBeWidth, getMeasuredHeight(), mPaint);
        }
        
        // Both values must be positive, which also avoids dividing by zero.
        if (cursorTime > 0 && maxTime > 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(cursorColor);
            // The float cast avoids integer division. For example, cursorTime 30, maxTime 120 and
            // width 400 put the left edge at 100.
            float left = (float)cursorTime / maxTime * getMeasuredWidth();
            canvas.drawRect(left, 0, left + 5, getMeasuredHeight(), mPaint);
        }
    }
    
    /**
     * Only the bar width is cleared; the cursor values stay, so the cursor is still drawn.
     */
    public void reset() {
    	setWidth(0);
    	invalidate();
    }
}
