// Replaces com.coder.ffmpeg.call.CommonCallBack (FFmpegCommand, a native library no registry serves); a
// replacement written from the app's callers, which extend it and override the callbacks they need.
package com.coder.ffmpeg.call;

public class CommonCallBack {
    public void onStart() {
    }

    /** progress 0..100, pts = ffmpeg's time= in microseconds. */
    public void onProgress(int progress, long pts) {
    }

    public void onCancel() {
    }

    public void onComplete() {
    }

    public void onError(int errorCode, String errorMsg) {
    }
}
