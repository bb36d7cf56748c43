/*
 * Adapts an array to the wheel: the count is the array length, an item is its element's
 * toString(), and the longest such text gives getMaximumLength().
 */
package com.duowan.huanjuwan.app.views;

/**
 * 以数组为数据的滚轮适配器，条目文本取自元素的toString()。
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	/**
	 * 替换滚轮数据
	 */
	public void setData(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		// Out-of-range indexes and null elements give null instead of throwing.
		if (index >= 0 && index < items.length && items[index] != null) {
			return items[index].toString();
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		int max = 0;
		for (T item : items) {
			if (item != null) {
				max = Math.max(max, item.toString().length());
			}
		}
		return max;
	}
}
