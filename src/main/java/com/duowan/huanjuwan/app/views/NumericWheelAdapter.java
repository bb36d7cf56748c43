/*
 * Wheel adapter whose items are single-line centred TextViews showing the integers from minValue
 * to maxValue inclusive. A TextView passed as convertView is reused with only its text replaced;
 * anything else makes a new one. Observers are only stored in the DataSetObservable, and nothing
 * here notifies them.
 */
package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 数字滚轮适配器：第index项显示min + index，按format格式化(如"%02d")。
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private static final int TEXT_SIZE_SP = 22;
	private static final int TEXT_COLOR = 0xFF333333;

	private final Context context;
	private final int minValue;
	private final int maxValue;
	private final String format;
	private final DataSetObservable observable = new DataSetObservable();

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// With min 0 and max 59 this gives 60 items; a max below the min gives zero or a negative
		// count.
		return maxValue - minValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Out-of-range indexes give null, which NumberWheelView.drawItem skips.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView view = getTextView(convertView);
		int value = minValue + index;
		// Index 5 with min 0 and format "%02d" shows "05"; a null format shows plain decimal.
		view.setText(format != null ? String.format(format, value) : Integer.toString(value));
		return view;
	}

	@Override
	public View getItem(int index) {
		return getItem(index, null, null);
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView view = getTextView(convertView);
		view.setText("");
		return view;
	}

	private TextView getTextView(View convertView) {
		if (convertView instanceof TextView) {
			return (TextView) convertView;
		}
		TextView view = new TextView(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		view.setTextColor(TEXT_COLOR);
		view.setLines(1);
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
