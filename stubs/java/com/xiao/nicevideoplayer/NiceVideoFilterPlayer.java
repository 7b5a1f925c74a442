// Replaces com.xiao.nicevideoplayer.NiceVideoFilterPlayer (a private NiceVideoPlayer fork no registry serves,
// a video renderer): a plain stand-in written from the app's callers. It plays through android.media.MediaPlayer
// (no picture is drawn), takes the video size from MediaMetadataRetriever and reports the play states.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NiceVideoFilterPlayer extends FrameLayout {
    private final AudioManager audioManager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private NoneVideoPlayerController controller;
    private MediaPlayer player;
    private String url;
    private boolean loop;
    private int state;
    private int videoWidth, videoHeight;

    public NiceVideoFilterPlayer(Context context) {
        this(context, null);
    }

    public NiceVideoFilterPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setController(NoneVideoPlayerController controller) {
        this.controller = controller;
        controller.mNiceVideoPlayer = this;
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loop(boolean loop) {
        this.loop = loop;
    }

    /** Opens path and plays it once prepared (states 1, then 2, 8, 3; -1 on error). */
    public void setUpStart(String path) {
        url = path;
        player = new MediaPlayer();
        player.setLooping(loop);
        player.setOnPreparedListener(mp -> {
            readVideoSize();
            setState(2);
            if (controller != null) controller.onPlayStateChanged(8);
            mp.start();
            setState(3);
        });
        player.setOnCompletionListener(mp -> setState(7));
        player.setOnErrorListener((mp, what, extra) -> {
            setState(-1);
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) setState(state == 4 ? 6 : 5);
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) setState(state == 6 ? 4 : 3);
            return false;
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
            setState(1);
        } catch (Exception e) {
            main.post(() -> setState(-1));
        }
    }

    /** Stops the current video and plays path instead. */
    public void setUpResetStart(String path) {
        release();
        setUpStart(path);
    }

    private void readVideoSize() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            videoWidth = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            retriever.release();
        } catch (Exception e) {
            videoWidth = videoHeight = 0;
        }
    }

    private static int toInt(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    private void setState(int state) {
        this.state = state;
        if (controller != null) controller.onPlayStateChanged(state);
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public boolean isPlaying() {
        return state == 3;
    }

    public boolean isBufferingPlaying() {
        return state == 5;
    }

    public void pause() {
        if (state == 3 || state == 5) {
            player.pause();
            setState(state == 3 ? 4 : 6);
        }
    }

    /** Resumes a paused video; after completion or an error opens it again from the start. */
    public void restart() {
        if (state == 4 || state == 6) {
            player.start();
            setState(state == 4 ? 3 : 5);
        } else if ((state == 7 || state == -1) && url != null) {
            setUpResetStart(url);
        }
    }

    public void release() {
        if (controller != null) controller.cancelUpdateProgressTimer();
        if (player != null) player.release();
        player = null;
        state = 0;
    }

    public long getDuration() {
        return player != null && state >= 2 ? player.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return player != null && state >= 2 ? player.getCurrentPosition() : 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
