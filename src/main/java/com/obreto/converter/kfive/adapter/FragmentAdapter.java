/*
 * Feeds a fixed list of fragments to a classic ViewPager and can supply tab titles. The page count
 * is the size of the fragment list, and titles are used only when their count matches that size.
 */
package com.obreto.converter.kfive.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obreto.converter.kfive.base.BaseFragment;

import java.util.ArrayList;

/**
 * Fragment适配器
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<BaseFragment> fragments;

    private ArrayList<String> titles;

    public FragmentAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
        // A null list is replaced with an empty one, so getCount returns 0 instead of throwing.
        if(fragments == null){
            this.fragments = new ArrayList<>();
        }
    }

    public FragmentAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
        super(fm);
        this.fragments = fragments;
        if(fragments == null){
            this.fragments = new ArrayList<>();
        }
        // Stored as given, and may be null.
        this.titles=titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Missing titles, or a count that differs from the page count, fall back to the superclass
        // title, which in PagerAdapter is null.
        if (titles != null && titles.size() == fragments.size()) {
            return titles.get(position);
        }
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
