/*
 * Lets the user pick a sub-range of a track by dragging a left and a right handle over a music
 * image. One shade view covers the part left of the left handle and another covers the part right
 * of the right handle. refreshView, called after layout, records the handles' positions as the
 * drag limits, and setListener supplies the duration and the callback. Each drag step clamps the
 * handle between its limit and the other handle, resizes that handle's shade, and maps the
 * handle's x onto the duration, reporting start and end together through Listener.
 */
package com.obreto.converter.kfive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obreto.converter.kfive.R;

public class CropView extends FrameLayout {
    private static final String TAG = CropView.class.getSimpleName();

    public interface Listener {
        void onUpdateTime(int startTime, int endTime);
    }

    private ImageView mCropMusic;
    private ImageView mCropLeft;
    private ImageView mCropRight;
    private View mMusicLeft;
    private View mMusicRight;
    /**
     * Minus one marks that setListener has not run yet; while it is not above zero no time is ever
     * reported.
     */
    private int mDuration = -1;
    private Listener mListener;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_crop, this);
        mCropMusic = findViewById(R.id.iv_crop_music);
        mCropLeft = findViewById(R.id.iv_crop_left);
        mCropRight = findViewById(R.id.iv_crop_right);
        mMusicLeft = findViewById(R.id.v_music_left);
        mMusicRight = findViewById(R.id.v_music_right);
        initEvent();
    }

    /**
     * FrameLayout still measures the children, then the view's own size is replaced by the music
     * image's width and the left handle's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mCropMusic.getMeasuredWidth(), mCropLeft.getMeasuredHeight());
    }

    /**
     * mLastLeftX is the touch x inside the handle at ACTION_DOWN. It is not updated on moves
     * because getX is relative to the handle, which moves with the finger, so each move's
     * difference is the step since the last one.
     */
    private float mLastLeftX;
    /**
     * mLeftCutX and mRightCutX stay zero until refreshView stores them; mRightCutX is also the
     * length a handle's x is divided by to get a time.
     */
    private float mLeftCutX;
    private float mLastRightX;
    private float mRightCutX;
    private int mStartTime;
    private int mEndTime;
    private void initEvent() {
        mCropLeft.setOnTouchListener((v, event) -> {
            float currentX = event.getX();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mLastLeftX = currentX;
            }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float plus = currentX - mLastLeftX;
                float endX = mCropLeft.getX() + plus;
                // Past the left limit the handle snaps to it; otherwise it may go no further than
                // one handle width before the right handle, so the two never overlap.
                if (endX < mLeftCutX) {
                    mCropLeft.setX(mLeftCutX);
                }else {
                    mCropLeft.setX(Math.min(mCropLeft.getX() + plus, mCropRight.getX() - mCropLeft.getWidth()));
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mMusicLeft.getLayoutParams();
                params.width = (int)mCropLeft.getX();
                mMusicLeft.setLayoutParams(params);

                if (mListener != null && mDuration > 0) {
                    // Map the left handle position onto the duration
                    mStartTime = mCropLeft.getX() == 0 ? 0 : (int)(mCropLeft.getX() / mRightCutX * mDuration);
                    mListener.onUpdateTime(mStartTime, mEndTime);
                }
            }
            return true;
        });

        mCropRight.setOnTouchListener((v, event) -> {
            float currentX = event.getX();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mLastRightX = currentX;
            }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float plus = currentX - mLastRightX;
                float endX = mCropRight.getX() + plus;
                if (endX > mRightCutX) {
                    mCropRight.setX(mRightCutX);
                }else {
                    mCropRight.setX(Math.max(mCropRight.getX() + plus, mCropLeft.getX() + mCropLeft.getWidth()));
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mMusicRight.getLayoutParams();
                params.width = (int)(mCropMusic.getWidth() - mCropRight.getX());
                mMusicRight.setLayoutParams(params);

                if (mListener != null && mDuration > 0) {
                    // Map the right handle position onto the duration
                    mEndTime = mCropRight.getX() == mRightCutX ? mDuration : (int)(mDuration - ((mRightCutX - mCropRight.getX()) / mRightCutX * mDuration));
                    mListener.onUpdateTime(mStartTime, mEndTime);
                }
            }
            return true;
        });
    }

    public void setCropMusicResource(int resId) {
        mCropMusic.setImageResource(resId);
    }

    /**
     * Call after layout, as it reads laid-out sizes and positions. It insets the music image and
     * both shades by half a handle width per side, gives the shades the image's height, and stores
     * the handles' current x as the drag limits; each call re-reads them, so a call after a drag
     * makes the limits wherever the handles then are.
     */
    public void refreshView() {
        int margin = mCropLeft.getWidth() / 2;
        RelativeLayout.LayoutParams cropParams = (RelativeLayout.LayoutParams)mCropMusic.getLayoutParams();
        cropParams.setMarginStart(margin);
        cropParams.setMarginEnd(margin);
        mCropMusic.setLayoutParams(cropParams);

        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams)mMusicLeft.getLayoutParams();
        leftParams.height = mCropMusic.getHeight();
        leftParams.setMarginStart(margin);
        leftParams.setMarginEnd(margin);
        mMusicLeft.setLayoutParams(leftParams);

        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams)mMusicRight.getLayoutParams();
        rightParams.height = mCropMusic.getHeight();
        rightParams.setMarginStart(margin);
        rightParams.setMarginEnd(margin);
        mMusicRight.setLayoutParams(rightParams);

        mLeftCutX = mCropLeft.getX();
        mRightCutX = mCropRight.getX();
        Log.i(TAG, "mLeftCutX=" + mLeftCutX + ", mRightCutX=" + mRightCutX);
    }

    /**
     * Restores the full range: the shades are cleared and the handles return to the limits saved
     * by refreshView, and the start time goes back to zero.
     */
    private void setDuration(int duration) {
        mDuration = duration;
        mStartTime = 0;
        mEndTime = mDuration;
        mLastLeftX = 0;
        mLastRightX = 0;

        ViewGroup.LayoutParams leftParams = mMusicLeft.getLayoutParams();
        leftParams.width = 0;
        mMusicLeft.setLayoutParams(leftParams);

        ViewGroup.LayoutParams rightParams = mMusicRight.getLayoutParams();
        rightParams.width = 0;
        mMusicRight.setLayoutParams(rightParams);

        mCropLeft.setX(mLeftCutX);
        mCropRight.setX(mRightCutX);
    }

    /**
     * Only a first call, while mDuration is still -1, stores the listener and duration without
     * moving anything; later calls go to setDuration and drop the listener argument. Example:
     * setListener(30000, a) then setListener(45000, b) leaves a receiving times up to 45000 and b
     * never called.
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
