package com.hf.rain.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * One page per fragment of the list. A state adapter removes the fragments it destroys, so a new
 * adapter over the same list can add them again.
 */
public class RainViewpagerFragmentAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Fragment> mFragments;

	public RainViewpagerFragmentAdapter(Context context, FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

}
