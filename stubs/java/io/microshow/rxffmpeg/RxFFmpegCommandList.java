// Replaces io.microshow.rxffmpeg.RxFFmpegCommandList (RxFFmpeg, a native library no registry serves); a
// replacement written from the app's callers: an argv that starts with "ffmpeg -y", one element per append.
package io.microshow.rxffmpeg;

import java.util.ArrayList;

public class RxFFmpegCommandList extends ArrayList<String> {
    public RxFFmpegCommandList() {
        add("ffmpeg");
        add("-y");
    }

    public RxFFmpegCommandList append(String s) {
        add(s);
        return this;
    }

    public String[] build() {
        return toArray(new String[0]);
    }
}
