/*
 * Feeds a list of fragments to ViewPager2, hosted by either an activity or a fragment, and can
 * link a TabLayout to the pager. createFragment hands back the fragment instances already in the
 * list rather than building new ones. setupWithViewPager must run after this adapter has been set
 * on the ViewPager2, because TabLayoutMediator.attach requires the pager to have an adapter.
 */
package com.obreto.converter.kfive.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.obreto.converter.kfive.base.BaseFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

public class FragmentAdapter2 extends FragmentStateAdapter {

    /**
     * Unlike in FragmentAdapter, this list is not checked for null, so callers must pass a
     * non-null list or getItemCount will throw.
     */
    private final ArrayList<BaseFragment> fragments;
    private ArrayList<String> titles;

    public FragmentAdapter2(FragmentActivity fragmentActivity, ArrayList<BaseFragment> fragments) {
        super(fragmentActivity);
        this.fragments = fragments;
    }

    public FragmentAdapter2(FragmentActivity fragmentActivity, ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
        super(fragmentActivity);
        this.fragments = fragments;
        this.titles = titles;
    }

    public FragmentAdapter2(Fragment fragment, ArrayList<BaseFragment> fragments) {
        super(fragment);
        this.fragments = fragments;
    }

    public FragmentAdapter2(Fragment fragment, ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
        super(fragment);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    public void setupWithViewPager(TabLayout tabLayout, ViewPager2 viewPager2) {
        // Passing true for autoRefresh makes the tabs rebuild whenever the adapter reports data
        // changes.
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager2, true, (tab, position) -> {
            // When titles is null or its size differs from the fragment count, the tabs are
            // created without text.
            if (titles != null && titles.size() == fragments.size()) {
                tab.setText(titles.get(position));
            }
        });
        mediator.attach();
    }
}
