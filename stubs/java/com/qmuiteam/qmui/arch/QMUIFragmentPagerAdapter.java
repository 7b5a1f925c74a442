// Replaces com.qmuiteam.qmui.arch.QMUIFragmentPagerAdapter (QMUI's arch module, not served here); a
// replacement written from the app's callers (WjActivity: an object with createFragment, getPageTitle and
// getCount, set on a QMUIViewPager).
package com.qmuiteam.qmui.arch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** A FragmentPagerAdapter whose pages are the QMUIFragments that createFragment makes. */
public abstract class QMUIFragmentPagerAdapter extends FragmentPagerAdapter {

    public QMUIFragmentPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public abstract QMUIFragment createFragment(int position);

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }
}
