/*
 * Provides a video trimming strip: fifteen thumbnails between two draggable handles, with top and
 * bottom bars stretched over the selected span. refreshView must run once after layout, to record
 * the handles' starting positions as drag bounds and load the thumbnails; setListener then
 * supplies the duration and the callback. Each drag keeps a handle inside those bounds without
 * crossing the other handle, resizes the bars through refreshArea, and turns the handle position
 * into a start or end time. mStartTime and mEndTime are shared by both handlers, so each report
 * carries both ends.
 */
package com.obreto.converter.kfive.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.util.VideoUtils;

public class CutVideoView extends FrameLayout {

    private ImageView mCutLeft;
    private ImageView mCutRight;
    private View mMusicTop;
    private View mMusicBottom;

    /**
     * Touch X inside each handle at ACTION_DOWN; MOVE deltas are measured from it because event
     * coordinates are relative to the handle, which moves with the finger.
     */
    private float mLastLeftX;
    private float mLastRightX;

    /**
     * Drag bounds copied from the handles' laid-out positions by refreshView; mRightCutX is also
     * the full-length divisor when positions are converted to times.
     */
    private float mLeftCutX;
    private float mRightCutX;

    private int mStartTime;
    private int mEndTime;

    private RecyclerView mCutVideo;
    private Listener mListener;

    /**
     * Stays -1 until setListener is first called, which decides whether setListener stores the
     * listener or resets the selection; the handlers report nothing while it is not positive.
     */
    private int mDuration = -1;

    /**
     * Set at the end of refreshView so layout and thumbnail loading happen once.
     */
    private boolean mIsRefreshView = false;

    public CutVideoView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CutVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CutVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_cut_video, this);
        mCutVideo = findViewById(R.id.recycler_cut_video);
        mCutLeft = findViewById(R.id.iv_cut_left);
        mCutRight = findViewById(R.id.iv_cut_right);
        mMusicTop = findViewById(R.id.v_cut_top);
        mMusicBottom = findViewById(R.id.v_cut_bottom);
        initEvent();
    }

    private void initEvent() {

        mCutLeft.setOnTouchListener((v, ev) -> {
            float x = ev.getX();
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Keeps the grandparent container from intercepting the drag; a missing parent
                    // throws, and the exception is only logged.
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mLastLeftX = x;
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                float moveX = x - mLastLeftX;
                // Clamps the left handle between its start bound and the right handle's X minus
                // the left handle's width, so the handles never overlap.
                if (mCutLeft.getX() + moveX < mLeftCutX) {
                    mCutLeft.setX(mLeftCutX);
                } else {
                    mCutLeft.setX(Math.min(mCutLeft.getX() + moveX, mCutRight.getX() - mCutLeft.getWidth()));
                }

                refreshArea();
                if (mListener != null && mDuration > 0) {
                    // Maps position to time proportionally, e.g. X 150 with mRightCutX 600 and
                    // duration 60000 gives 15000; the end time is reported unchanged.
                    int time = mCutLeft.getX() == 0 ? 0 : (int) ((mCutLeft.getX() / mRightCutX) * mDuration);
                    mStartTime = time;
                    mListener.onUpdateTime(time, mEndTime);
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                try {
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return true;
        });


        mCutRight.setOnTouchListener((v, ev) -> {

            float x = ev.getX();
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    getParent().getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mLastRightX = x;
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                float moveX = x - mLastRightX;
                // Clamps the right handle between its end bound and the left handle's right edge.
                if (mCutRight.getX() + moveX > mRightCutX) {
                    mCutRight.setX(mRightCutX);
                } else {
                    mCutRight.setX(Math.max(mCutRight.getX() + moveX, mCutLeft.getX() + mCutLeft.getWidth()));
                }

                refreshArea();

                if (mListener != null && mDuration > 0) {
                    // Measures back from the end: X 450 with mRightCutX 600 and duration 60000
                    // gives 60000 - 150/600*60000 = 45000; sitting exactly on the bound reports
                    // the full duration.
                    int time = mCutRight.getX() == mRightCutX ? mDuration : (int) (mDuration - ((mRightCutX - mCutRight.getX()) / mRightCutX) * mDuration);
                    mEndTime = time;
                    mListener.onUpdateTime(mStartTime, time);
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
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
     * Spans the bars from the left handle's centre over the gap between the handles' X values;
     * e.g. left 100, right 400 and handle width 40 give bars 300 wide at 120.
     */
    private void refreshArea() {
        int width = (int) (mCutRight.getX() - mCutLeft.getX());
        float x = mCutLeft.getX() + (mCutLeft.getWidth() / 2.0f);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mMusicTop.getLayoutParams();
        params.width = width;
        mMusicTop.setLayoutParams(params);
        mMusicTop.setX(x);

        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) mMusicBottom.getLayoutParams();
        params2.width = width;
        mMusicBottom.setLayoutParams(params2);
        mMusicBottom.setX(x);
    }

    /**
     * Reads measured widths and positions, so before layout every bound comes out zero.
     */
    public void refreshView(String videoPath) {
        if (mIsRefreshView) {
            return;
        }

        int width = mCutLeft.getWidth();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mCutVideo.getLayoutParams();
        // Insets the thumbnail list by one handle width on each side so the frames sit between the
        // handles.
        params.setMarginStart(width);
        params.setMarginEnd(width);
        mCutVideo.setLayoutParams(params);

        mLeftCutX = mCutLeft.getX();
        mRightCutX = mCutRight.getX();


        int distance = (int) mRightCutX;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mMusicTop.getLayoutParams();
        lp.width = distance;
        mMusicTop.setLayoutParams(lp);
        mMusicTop.setX((width / 2.0f));

        ConstraintLayout.LayoutParams lpp = (ConstraintLayout.LayoutParams) mMusicBottom.getLayoutParams();
        lpp.width = distance;
        mMusicBottom.setLayoutParams(lpp);
        mMusicBottom.setX((width / 2.0f));


        BaseQuickAdapter<Bitmap, BaseViewHolder> adapter = new BaseQuickAdapter<Bitmap, BaseViewHolder>(R.layout.item_cut_video) {
            @Override
            protected void convert(BaseViewHolder holder, Bitmap bitmap) {
                holder.setImageBitmap(R.id.iv_item, bitmap);
            }
        };
        // Fifteen columns for fifteen requested frames put them in one row.
        mCutVideo.setLayoutManager(new GridLayoutManager(getContext(), 15));
        mCutVideo.setAdapter(adapter);

        VideoUtils.getCoverData(videoPath, 15, new VideoUtils.LoadCoverBack() {
            @Override
            public void loadItemFrame(Bitmap bitmap) {
                // post queues each add on the UI thread, so the adapter is changed only there,
                // whatever thread delivers the frame.
                post(() -> adapter.addData(bitmap));
            }

            @Override
            public void loadOver() {
            }
        });

        mIsRefreshView = true;
    }

    /**
     * Resets the selection to the full duration and returns the handles and bars to the positions
     * refreshView recorded.
     */
    private void setDuration(int duration) {
        mDuration = duration;
        mStartTime = 0;
        mEndTime = duration;

        mLastLeftX = 0;
        mLastRightX = 0;

        int width = mCutLeft.getWidth();


        int distance = (int) mRightCutX;
        ViewGroup.LayoutParams lp = mMusicTop.getLayoutParams();
        lp.width = distance;
        mMusicTop.setLayoutParams(lp);
        mMusicTop.setX((width / 2.0f));

        ViewGroup.LayoutParams lpp = mMusicBottom.getLayoutParams();
        lpp.width = distance;
        mMusicBottom.setLayoutParams(lpp);
        mMusicBottom.setX((width / 2.0f));


        mCutLeft.setX(mLeftCutX);
        mCutRight.setX(mRightCutX);

    }

    /**
     * The first call stores duration, end time and listener; later calls go through setDuration
     * and leave the first listener in place.
     */
    public void setListener(int duration, Listener listener) {
        if (mDuration == -1) {
            mDuration = duration;
            mEndTime = duration;
            mListener = listener;
        } else {
            setDuration(duration);
        }

    }

    public interface Listener {
        void onUpdateTime(int startTime, int endTime);
    }

}
