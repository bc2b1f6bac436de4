/*
 * Feeds a ViewPager with a fixed Count of pages, building a new fragment for each position on
 * demand. It records the fragment the pager marks as primary, so callers can reach the page
 * currently shown.
 */
package com.priterex.booklib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * One MyWebFragment a position; the fragment finds its page by the argument CurPageIdx.
 */
public class MyPageAdapter extends FragmentStatePagerAdapter {
	int Count;
	Fragment CurrentFragment;

	public MyPageAdapter(FragmentManager fm, int Count, PageViewActivity Parent) {
		super(fm);
		this.Count = Count;
	}

	@Override
	public int getCount() {
		return Count;
	}

	@Override
	public Fragment getItem(int Position) {
		Fragment TheFragment = new MyWebFragment();
		Bundle args = new Bundle();
		args.putInt("CurPageIdx", Position);
		TheFragment.setArguments(args);
		return TheFragment;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int Position, Object TheFragment) {
		super.setPrimaryItem(container, Position, TheFragment);
		// The pager calls this as the shown page settles, so CurrentFragment follows swipes. It
		// stays null until the first call.
		CurrentFragment = (Fragment) TheFragment;
	}

	/**
	 * The fragment now shown.
	 */
	Fragment getCurrentFragment() {
		return CurrentFragment;
	}
}
