/*
 * Measures its height with an effectively unbounded AT_MOST spec while keeping the parent's width
 * spec, so the grid reports the height of all its rows.
 */
package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 展开全部行的GridView，放在ScrollView中使用，自身不滚动。
 */
public class CustomGridView extends GridView {

	public CustomGridView(Context context) {
		super(context);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size makes the grid measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 keeps the size within the bits a MeasureSpec has left after its
		// two mode bits.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
