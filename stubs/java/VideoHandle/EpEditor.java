// Replaces VideoHandle.EpEditor (EpMedia, a native library no registry serves); a replacement written from the
// app's callers: runs Debian's ffmpeg with the space-split command on a worker thread.
package VideoHandle;

import io.microshow.rxffmpeg.FFmpegRunner;

public class EpEditor {
    /** cmd: ffmpeg's arguments without "ffmpeg"; duration: output length in microseconds, 0 = the input's. */
    public static void execCmd(String cmd, long duration, OnEditorListener listener) {
        String[] argv = ("ffmpeg " + cmd).split(" ");
        new Thread(() -> {
            boolean ok;
            try {
                ok = new FFmpegRunner().run(argv, duration, (p, t) -> listener.onProgress(p / 100f)) == 0;
            } catch (Exception e) {
                ok = false;
            }
            if (ok) listener.onSuccess();
            else listener.onFailure();
        }).start();
    }
}
