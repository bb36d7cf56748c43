package com.duowan.huanjuwan.app.views;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * 无限循环的Fragment页适配器：getCount()返回很大的虚拟页数，getRealCount()返回真实页数。
 */
public abstract class InfiniteAdapter extends FragmentStatePagerAdapter {

	public InfiniteAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * 真实的页数，虚拟页position对应真实页position % getRealCount()
	 */
	public abstract int getRealCount();

	@Override
	public int getItemPosition(Object object) {
		// Pages are rebuilt on notifyDataSetChanged, so none keeps stale data.
		return POSITION_NONE;
	}
}
