/*
 * Serves a fixed list of existing fragment instances to ViewPager2, one page per list entry in
 * list order.
 */
package com.valnera.app.lampcontrol.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * ViewPager2 pages: position i shows the fragment at index i of the list.
 */
public class FragmentAdapter extends FragmentStateAdapter {

    private List<BaseFragment> mFragmentList;

    public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, List<BaseFragment> fragmentList) {
        super(fragmentManager, lifecycle);
        mFragmentList = fragmentList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the list's own instance for this position, not a new fragment. A position
        // outside 0 to size-1 throws from List.get.
        return mFragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        return mFragmentList.size();
    }
}
