/*
 * Base for fragments. It caches the context and activity on attach, inflates getLayoutId() as the
 * fragment's view, and then calls initKotlinWidget once the view exists. Subclasses set up their
 * widgets in initKotlinWidget rather than in onCreateView.
 */
package com.obreto.converter.kfive.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qmuiteam.qmui.arch.QMUIFragment;

public abstract class BaseFragment extends QMUIFragment {

    protected Context mContext;
    protected Activity mActivity;

    protected abstract int getLayoutId();

    /** Runs each time the view is created; synthetic views and requireView() work from here. */
    protected abstract void initKotlinWidget();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = getActivity();
    }

    @Override
    protected View onCreateView() {
        // Inflated with a null root, so the layout's root view keeps no layout parameters from a
        // parent.
        return LayoutInflater.from(requireContext()).inflate(getLayoutId(), null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super, once the view is created, so widget lookups in initKotlinWidget find
        // the inflated layout.
        initKotlinWidget();
    }
}
