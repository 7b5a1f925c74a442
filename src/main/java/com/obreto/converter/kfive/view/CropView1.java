/*
 * Lets the user choose a range of a track by dragging two handles along a music image, with a top
 * and a bottom bar drawn between the handle centres to mark the selection. refreshView captures
 * the handles' laid-out positions as the drag limits and sizes the bars once; setListener then
 * supplies the duration and callback. Each drag step clamps the handle, calls refreshArea to
 * stretch both bars between the handles, and converts the handle's x into a start or end time sent
 * to Listener. On touch down the view asks its grandparent not to intercept, so that parent does
 * not take over the gesture.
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

public class CropView1 extends FrameLayout {
    private static final String TAG = CropView1.class.getSimpleName();

    public interface Listener {
        void onUpdateTime(int startTime, int endTime);
    }

    private ImageView mCropMusic;
    private ImageView mCropLeft;
    private ImageView mCropRight;
    private View mMusicTop;
    private View mMusicBottom;
    private int mDuration = -1;
    private Listener mListener;
    /**
     * Set at the end of the first refreshView; after that refreshView returns at once, so the drag
     * limits are captured only once.
     */
    private boolean mIsRefreshView = false;

    public CropView1(Context context) {
        this(context, null);
    }

    public CropView1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_crop1, this);
        mCropMusic = findViewById(R.id.iv_crop_music);
        mCropLeft = findViewById(R.id.iv_crop_left);
        mCropRight = findViewById(R.id.iv_crop_right);
        mMusicTop = findViewById(R.id.v_music_top);
        mMusicBottom = findViewById(R.id.v_music_bottom);
        initEvent();
    }

    public void setCropMusicResource(int resId) {
        mCropMusic.setImageResource(resId);
    }

    public void setCropLeftResource(int resId) {
        mCropLeft.setImageResource(resId);
    }

    public void setCropRightResource(int resId) {
        mCropRight.setImageResource(resId);
    }

    public void setViewColor(int color) {
        mMusicTop.setBackgroundColor(color);
        mMusicBottom.setBackgroundColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width follows the music image and height the left handle, replacing the size FrameLayout
        // measured.
        setMeasuredDimension(mCropMusic.getMeasuredWidth(), mCropLeft.getMeasuredHeight());
    }

    /**
     * Grab offset inside the left handle at ACTION_DOWN; getX is relative to the handle, which
     * moves with the finger, so the difference from this value on each move is the step since the
     * previous move.
     */
    private float mLastLeftX;
    private float mLeftCutX;
    private float mLastRightX;
    private float mRightCutX;
    private int mStartTime;
    private int mEndTime;
    private void initEvent() {
        mCropLeft.setOnTouchListener((v, event) -> {
            float currentX = event.getX();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // If the parent or grandparent is missing, the call throws; the exception is
                    // caught and printed, and the drag still proceeds.
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mLastLeftX = currentX;
            }else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float plus = currentX - mLastLeftX;
                float endX = mCropLeft.getX() + plus;
                if (endX < mLeftCutX) {
                    mCropLeft.setX(mLeftCutX);
                }else {
                    // The handle stays between the left limit and one handle width short of the
                    // right handle, so the handles cannot overlap.
                    mCropLeft.setX(Math.min(mCropLeft.getX() + plus, mCropRight.getX() - mCropLeft.getWidth()));
                }

                // The bars follow the handle even when no listener or positive duration is set
                // yet.
                refreshArea();

                if (mListener != null && mDuration > 0) {
                    // Map the left handle position onto the duration
                    mStartTime = mCropLeft.getX() == 0 ? 0 : (int)(mCropLeft.getX() / mRightCutX * mDuration);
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

        mCropRight.setOnTouchListener((v, event) -> {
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
                float endX = mCropRight.getX() + plus;
                if (endX > mRightCutX) {
                    mCropRight.setX(mRightCutX);
                }else {
                    mCropRight.setX(Math.max(mCropRight.getX() + plus, mCropLeft.getX() + mCropLeft.getWidth()));
                }

                refreshArea();

                if (mListener != null && mDuration > 0) {
                    // Map the right handle position onto the duration
                    mEndTime = mCropRight.getX() == mRightCutX ? mDuration : (int)(mDuration - ((mRightCutX - mCropRight.getX()) / mRightCutX * mDuration));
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
    }

    /**
     * Stretches both bars from the centre of the left handle to the centre of the right one.
     * Example: left x 40, right x 400, handle width 40 gives bars at x 60 with width 360, ending
     * at 420, the right handle's centre.
     */
    private void refreshArea() {
        int targetWidth = (int)(mCropRight.getX() - mCropLeft.getX());
        float targetX = mCropLeft.getX() + mCropLeft.getWidth() / 2f;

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
     * Must run after layout, since it reads laid-out sizes and positions. It insets the music
     * image by a full handle width per side, records the handles' current x as the drag limits,
     * and places the bars at half a handle width with width mRightCutX, which is what refreshArea
     * yields with the left handle at 0.
     */
    public void refreshView() {
        if (mIsRefreshView) {
            return;
        }

        int margin = mCropLeft.getWidth();
        RelativeLayout.LayoutParams cropParams = (RelativeLayout.LayoutParams)mCropMusic.getLayoutParams();
        cropParams.setMarginStart(margin);
        cropParams.setMarginEnd(margin);
        mCropMusic.setLayoutParams(cropParams);

        mLeftCutX = mCropLeft.getX();
        mRightCutX = mCropRight.getX();
        Log.i(TAG, "mLeftCutX=" + mLeftCutX + ", mRightCutX=" + mRightCutX);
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
     * Puts the handles back at the saved limits, redraws the bars at full width and sets the start
     * time back to zero. It does not reset mIsRefreshView.
     */
    private void setDuration(int duration) {
        mDuration = duration;
        mStartTime = 0;
        mEndTime = mDuration;
        mLastLeftX = 0;
        mLastRightX = 0;

        // Same placement as in refreshView, so the bars span the full range again; if refreshView
        // has not run, mRightCutX is zero and the bars get zero width.
        int margin = mCropLeft.getWidth();
        int targetWidth = (int)(mRightCutX);

        ViewGroup.LayoutParams topParams = mMusicTop.getLayoutParams();
        topParams.width = targetWidth;
        mMusicTop.setLayoutParams(topParams);
        mMusicTop.setX(margin / 2f);

        ViewGroup.LayoutParams bottomParams = mMusicBottom.getLayoutParams();
        bottomParams.width = targetWidth;
        mMusicBottom.setLayoutParams(bottomParams);
        mMusicBottom.setX(margin / 2f);

        mCropLeft.setX(mLeftCutX);
        mCropRight.setX(mRightCutX);
    }

    /**
     * The first call, recognised by mDuration still being -1, keeps the listener and duration and
     * leaves the handles where they are; later calls pass only the duration to setDuration.
     * Example: a second setListener(20000, b) resets the handles and keeps sending to the first
     * listener, with times up to 20000.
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
