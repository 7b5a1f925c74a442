// Replaces com.qmuiteam.qmui.arch.QMUIFragment (QMUI's arch module, not served here); a replacement
// written from the app's callers (base.BaseFragment extends it and supplies the view from onCreateView();
// QMUIFragmentPagerAdapter.createFragment returns it).
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** An androidx Fragment whose view comes from {@link #onCreateView()}. */
public abstract class QMUIFragment extends Fragment {

    protected abstract View onCreateView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView();
    }
}
