// Replaces com.xiao.nicevideoplayer.NoneVideoPlayerController (a private NiceVideoPlayer fork no registry
// serves); a replacement written from the app's callers, which subclass it anonymously: a controller without
// its own widgets that hears the player's states and runs a progress timer.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class NoneVideoPlayerController extends FrameLayout {
    protected NiceVideoFilterPlayer mNiceVideoPlayer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 300);
        }
    };

    public NoneVideoPlayerController(Context context) {
        super(context);
    }

    /** -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5/6 buffering, 7 completed, 8 size known. */
    protected void onPlayStateChanged(int playState) {
    }

    protected void updateProgress() {
    }

    /** Calls updateProgress on the main thread now and every 300 ms. */
    protected void startUpdateProgressTimer() {
        cancelUpdateProgressTimer();
        handler.post(tick);
    }

    protected void cancelUpdateProgressTimer() {
        handler.removeCallbacks(tick);
    }
}
