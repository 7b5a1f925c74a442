// Replaces io.microshow.rxffmpeg.RxFFmpegProgress (RxFFmpeg, a native library no registry serves); a replacement
// written from the app's callers: the item RxFFmpegInvoke's Flowable hands to RxFFmpegSubscriber.onProgress.
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {
    public final int progress;
    public final long progressTime;

    public RxFFmpegProgress(int progress, long progressTime) {
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
