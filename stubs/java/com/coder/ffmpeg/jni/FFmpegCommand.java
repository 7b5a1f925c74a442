// Replaces com.coder.ffmpeg.jni.FFmpegCommand (FFmpegCommand, a native library no registry serves); a
// replacement written from the app's callers: runs the argv with Debian's ffmpeg on the caller's thread.
package com.coder.ffmpeg.jni;

import com.coder.ffmpeg.call.CommonCallBack;
import io.microshow.rxffmpeg.FFmpegRunner;

public final class FFmpegCommand {
    private FFmpegCommand() {
    }

    /** Blocks until ffmpeg ends; callbacks come on this thread. Returns ffmpeg's exit code (-1: not started). */
    public static int runCmd(String[] cmd, CommonCallBack callBack) {
        FFmpegRunner runner = new FFmpegRunner();
        callBack.onStart();
        int code;
        try {
            code = runner.run(cmd, 0, callBack::onProgress);
        } catch (Exception e) {
            callBack.onError(-1, e.getMessage());
            return -1;
        }
        if (code == 0) callBack.onComplete();
        else callBack.onError(code, runner.lastLine());
        return code;
    }
}
