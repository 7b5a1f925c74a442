// Replaces io.microshow.rxffmpeg.RxFFmpegInvoke (RxFFmpeg, a native library no registry serves); a replacement
// written from the app's callers: runs the argv with Debian's ffmpeg on an io thread, results on the main thread.
package io.microshow.rxffmpeg;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /** true echoes ffmpeg's output lines to System.out. */
    public void setDebug(boolean debug) {
        FFmpegRunner.debug = debug;
    }

    /** Progress items, then completion (exit 0) or an error carrying ffmpeg's last error line; cancel kills ffmpeg. */
    public Flowable<RxFFmpegProgress> runCommandRxJava(String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> {
            FFmpegRunner runner = new FFmpegRunner();
            emitter.setCancellable(runner::cancel);
            try {
                int code = runner.run(command, 0, (p, t) -> emitter.onNext(new RxFFmpegProgress(p, t)));
                if (code == 0) emitter.onComplete();
                else emitter.tryOnError(new Exception(runner.lastLine()));
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
