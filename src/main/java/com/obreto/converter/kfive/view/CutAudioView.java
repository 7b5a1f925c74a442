/*
 * Provides a two-handle range picker over a music image. Dragging either handle moves it within
 * limits taken after layout, stretches a top and a bottom bar between the handle centres, and
 * reports the selected start and end times through Listener. refreshView must run once after
 * layout to capture those limits and size the bars; setListener provides the duration and
 * callback, and later calls reset the selection for a new duration. During a drag the view asks
 * its grandparent not to intercept touches.
 */
package com.obreto.converter.kfive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obreto.converter.kfive.R;

public class CutAudioView extends FrameLayout {
    public interface Listener {
        void onUpdateTime(int startTime, int endTime);
    }

    private ImageView mCutMusic;
    private ImageView mCutLeft;
    private ImageView mCutRight;
    private View mMusicTop;
    private View mMusicBottom;
    private int mDuration = -1;
    private Listener mListener;
    /**
     * True once refreshView has captured the limits; nothing in the class sets it back, so later
     * refreshView calls do nothing.
     */
    private boolean mIsRefreshView = false;

    public CutAudioView(Context context) {
        super(context);
        init(context);
    }

    public CutAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CutAudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_cut_audio, this);
        mCutMusic = findViewById(R.id.iv_cut_music);
        mCutLeft = findViewById(R.id.iv_cut_left);
        mCutRight = findViewById(R.id.iv_cut_right);
        mMusicTop = findViewById(R.id.v_cut_top);
        mMusicBottom = findViewById(R.id.v_cut_bottom);
        initEvent();
    }

    private float mLastLeftX;
    /**
     * mLeftCutX and mRightCutX hold the handles' x at the first refreshView and stay zero before
     * it; mRightCutX is also the length a handle's x is divided by to get a time.
     */
    private float mLeftCutX;
    private float mLastRightX;
    private float mRightCutX;
    private int mStartTime;
    private int mEndTime;
    private void initEvent() {
        mCutLeft.setOnTouchListener((v, event) -> {
            float currentX = event.getX();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // A missing parent or grandparent makes this throw; the exception is caught
                    // and printed, and the drag continues without the request.
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mLastLeftX = currentX;
            }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // getX is measured inside the handle, which moves with the finger, so the gap to
                // the down position is the distance moved since the previous step.
                float plus = currentX - mLastLeftX;
                float endX = mCutLeft.getX() + plus;
                // Below the left limit the handle snaps to it; otherwise it stops one handle width
                // left of the right handle.
                if (endX < mLeftCutX) {
                    mCutLeft.setX(mLeftCutX);
                }else {
                    mCutLeft.setX(Math.min(mCutLeft.getX() + plus, mCutRight.getX() - mCutLeft.getWidth()));
                }

                refreshArea();

                if (mListener != null && mDuration > 0) {
                    // Map the left handle position onto the duration
                    mStartTime = mCutLeft.getX() == 0 ? 0 : (int)(mCutLeft.getX() / mRightCutX * mDuration);
                    mListener.onUpdateTime(mStartTime, mEndTime);
                }
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        });

        mCutRight.setOnTouchListener((v, event) -> {
            float currentX = event.getX();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mLastRightX = currentX;
            }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float plus = currentX - mLastRightX;
                float endX = mCutRight.getX() + plus;
                if (endX > mRightCutX) {
                    mCutRight.setX(mRightCutX);
                }else {
                    mCutRight.setX(Math.max(mCutRight.getX() + plus, mCutLeft.getX() + mCutLeft.getWidth()));
                }

                refreshArea();

                if (mListener != null && mDuration > 0) {
                    // Map the right handle position onto the duration
                    mEndTime = mCutRight.getX() == mRightCutX ? mDuration : (int)(mDuration - ((mRightCutX - mCutRight.getX()) / mRightCutX * mDuration));
                    mListener.onUpdateTime(mStartTime, mEndTime);
                }
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returning true consumes every event, so the handle keeps getting the moves that
            // follow its down event.
            return true;
        });
    }

    private void refreshArea() {
        // The bars begin at the left handle's centre and are as wide as the gap between the
        // handles' x values, so they end at the right handle's centre when both handles share one
        // width. Example: left 0, right 300, width 30 gives x 15, width 300, end 315.
        int targetWidth = (int)(mCutRight.getX() - mCutLeft.getX());
        float targetX = mCutLeft.getX() + mCutLeft.getWidth() / 2f;

        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams)mMusicTop.getLayoutParams();
        topParams.width = targetWidth;
        mMusicTop.setLayoutParams(topParams);
        mMusicTop.setX(targetX);

        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams)mMusicBottom.getLayoutParams();
        bottomParams.width = targetWidth;
        mMusicBottom.setLayoutParams(bottomParams);
        mMusicBottom.setX(targetX);
    }

    /**
     * Reads laid-out widths and positions, so call it after layout. It pushes the music image in
     * by one handle width per side, saves the handles' x as limits, and draws both bars as
     * refreshArea would with the left handle at 0.
     */
    public void refreshView() {
        if (mIsRefreshView) {
            return;
        }

        int margin = mCutLeft.getWidth();
        RelativeLayout.LayoutParams cropParams = (RelativeLayout.LayoutParams)mCutMusic.getLayoutParams();
        cropParams.setMarginStart(margin);
        cropParams.setMarginEnd(margin);
        mCutMusic.setLayoutParams(cropParams);

        mLeftCutX = mCutLeft.getX();
        mRightCutX = mCutRight.getX();
        int targetWidth = (int)(mRightCutX);

        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams)mMusicTop.getLayoutParams();
        topParams.width = targetWidth;
        mMusicTop.setLayoutParams(topParams);
        mMusicTop.setX(margin / 2f);

        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams)mMusicBottom.getLayoutParams();
        bottomParams.width = targetWidth;
        mMusicBottom.setLayoutParams(bottomParams);
        mMusicBottom.setX(margin / 2f);

        mIsRefreshView = true;
    }

    /**
     * Restores the handles to the saved limits and resets the bars to full width for a new
     * duration; the start time goes back to zero.
     */
    private void setDuration(int duration) {
        mDuration = duration;
        mStartTime = 0;
        mEndTime = mDuration;
        mLastLeftX = 0;
        mLastRightX = 0;

        int margin = mCutLeft.getWidth();
        int targetWidth = (int)(mRightCutX);

        ViewGroup.LayoutParams topParams = mMusicTop.getLayoutParams();
        topParams.width = targetWidth;
        mMusicTop.setLayoutParams(topParams);
        mMusicTop.setX(margin / 2f);

        ViewGroup.LayoutParams bottomParams = mMusicBottom.getLayoutParams();
        bottomParams.width = targetWidth;
        mMusicBottom.setLayoutParams(bottomParams);
        mMusicBottom.setX(margin / 2f);

        mCutLeft.setX(mLeftCutX);
        mCutRight.setX(mRightCutX);
    }

    /**
     * Only a first call, while mDuration is -1, stores the listener and duration; later calls go
     * to setDuration, which resets handles, bars and times for the new duration and ignores the
     * listener passed. A first duration of zero or less means no time is ever reported.
     */
    public void setListener(int duration, Listener listener) {
        if (mDuration == -1) {
            mDuration = duration;
            mEndTime = mDuration;
            mListener = listener;
        }else {
            setDuration(duration);
        }

    }
}
