// Replaces com.coder.ffmpeg.utils.FFmpegUtils (FFmpegCommand, a native library no registry serves); a
// replacement written from the app's callers: builds the ffmpeg argv for FFmpegCommand.runCmd.
package com.coder.ffmpeg.utils;

public final class FFmpegUtils {
    private FFmpegUtils() {
    }

    /** Scales the audio volume by factor (volume filter). */
    public static String[] changeVolume(String srcFile, float factor, String targetFile) {
        return new String[]{"ffmpeg", "-y", "-i", srcFile, "-af", "volume=" + factor, targetFile};
    }

    /** Converts into the container named by the target's extension, with the codecs ffmpeg picks for it. */
    public static String[] transformVideo(String srcFile, String targetFile) {
        return new String[]{"ffmpeg", "-y", "-i", srcFile, targetFile};
    }
}
