/*
 * Serves a fixed list of pages to a ViewPager by position, taking each page's title from the array
 * entry at the same index.
 */
package com.quadalio.mall.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quadalio.mall.base.BaseFragment;

import java.util.List;

/**
 * 笔记页面的 ViewPager 适配器，页面标题即 titles
 */
public class NoteFragmentsAdapter extends FragmentPagerAdapter {
    private final List<BaseFragment> fragments;
    private final String[] titles;

    public NoteFragmentsAdapter(FragmentManager fm, List<BaseFragment> fragments, Context context, String[] titles) {
        super(fm);
        // Both are kept by reference. titles needs at least as many entries as fragments, or
        // getPageTitle throws for the extra positions.
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
