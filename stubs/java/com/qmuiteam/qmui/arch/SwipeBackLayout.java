// Replaces com.qmuiteam.qmui.arch.SwipeBackLayout (QMUI's arch module, not served here); a replacement
// written from the app's callers (screens look it up as child 0 of android.R.id.content and call
// setEnableSwipeBack(false); QMUIActivity wraps its content in it).
package com.qmuiteam.qmui.arch;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds an activity's content. A drag that starts at the left edge moves the content to the right;
 * let go past a third of the width, the activity finishes, otherwise the content slides back.
 */
public class SwipeBackLayout extends FrameLayout {

    private static final int EDGE_DP = 24;

    private boolean mEnableSwipeBack = true;
    private final int mEdgeSize;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mTracking;
    private boolean mDragging;

    public SwipeBackLayout(Context context) {
        super(context);
        mEdgeSize = (int) (EDGE_DP * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableSwipeBack(boolean enable) {
        mEnableSwipeBack = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mEnableSwipeBack) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mEnableSwipeBack) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the down event.
                startTracking(ev);
                return mTracking || super.onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (mDragging) {
                    setContentOffset(Math.max(0f, ev.getX() - mDownX));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging && ev.getX() - mDownX > getWidth() / 3f) {
                    Activity activity = findActivity(getContext());
                    if (activity != null) {
                        activity.finish();
                    }
                } else {
                    setContentOffset(0f);
                }
                mTracking = false;
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                setContentOffset(0f);
                mTracking = false;
                mDragging = false;
                break;
        }
        return mTracking || super.onTouchEvent(ev);
    }

    private void startTracking(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        Activity activity = findActivity(getContext());
        mTracking = mDownX <= mEdgeSize
                && (activity == null || QMUISwipeBackActivityManager.canSwipeBack(activity));
    }

    private void checkDragStart(MotionEvent ev) {
        if (mTracking && !mDragging) {
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            if (dx > mTouchSlop && dx > Math.abs(dy)) {
                mDragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void setContentOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(offset);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
