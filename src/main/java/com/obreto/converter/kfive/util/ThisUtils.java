package com.obreto.converter.kfive.util;

import android.os.Environment;

import com.obreto.converter.kfive.entity.TransformTypeModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ThisUtils {
    /**
     * Root of the shared storage, without a trailing slash; the file browsers start here.
     */
    public static String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Default folder for the archives the app makes.
     */
    public static String savepath = absolutePath + "/" + Environment.DIRECTORY_DOWNLOADS;

    /**
     * The path with the extension of its last segment cut off: "/a/song.mp3" gives "/a/song".
     */
    public static String getFileNameNoEx(String path) {
        // Only a dot after the last slash counts: "/a.b/song" comes back whole, and "song.mp3",
        // with no slash, gives "song".
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) {
            return path.substring(0, dot);
        }
        return path;
    }

    /**
     * Archive types 7z can build from several files; each is both the 7z -t type and the
     * extension of the archive. "zip" comes first, the default.
     */
    public static List<String> getyslist() {
        // A new list on each call, so a caller may change it.
        List<String> list = new ArrayList<>();
        list.add("zip");
        list.add("7z");
        list.add("tar");
        return list;
    }

    /**
     * Output formats in the order of TransformActivity's popup (MP3, WAV, PCM, AAC); cmd holds
     * the ffmpeg output arguments, split on spaces by the caller.
     */
    public static List<TransformTypeModel> getTransformType() {
        List<TransformTypeModel> list = new ArrayList<>();
        // -vn drops any video stream, so a video input gives audio only.
        list.add(new TransformTypeModel("MP3", "-vn -acodec libmp3lame"));
        list.add(new TransformTypeModel("WAV", "-vn -acodec pcm_s16le"));
        // raw 16-bit little-endian samples; .pcm names no ffmpeg format, so -f is given
        list.add(new TransformTypeModel("PCM", "-vn -f s16le -acodec pcm_s16le"));
        list.add(new TransformTypeModel("AAC", "-vn -acodec aac"));
        return list;
    }

    /**
     * Voice effects; cmd is passed whole as the ffmpeg -filter_complex value. Entry 0 is the
     * original sound and has no filter. Pitch shifts change the sample rate and undo the
     * change of speed with atempo.
     */
    public static List<TransformTypeModel> getVoiceType() {
        List<TransformTypeModel> list = new ArrayList<>();
        list.add(new TransformTypeModel("原声", null));
        list.add(new TransformTypeModel("萝莉", pitch("1.6", "0.625")));
        list.add(new TransformTypeModel("女生", pitch("1.25", "0.8")));
        list.add(new TransformTypeModel("大叔", pitch("0.8", "1.25")));
        list.add(new TransformTypeModel("怪兽", pitch("0.6", "1.6667")));
        list.add(new TransformTypeModel("小黄人", pitch("2", "0.5")));
        list.add(new TransformTypeModel("回音", "aecho=0.8:0.88:60:0.4"));
        // Two echoes, 1000 and 1800 ms late, with decays 0.3 and 0.25.
        list.add(new TransformTypeModel("空灵", "aecho=0.8:0.9:1000|1800:0.3|0.25"));
        return list;
    }

    private static String pitch(String rate, String tempo) {
        // The first aresample sets a known 44100 base, so asetrate shifts the pitch by exactly
        // rate. tempo is the inverse of rate, which keeps the length: 1.6 × 0.625 = 1. The last
        // aresample brings the rate back to 44100.
        return "aresample=44100,asetrate=44100*" + rate + ",aresample=44100,atempo=" + tempo;
    }

    /**
     * Milliseconds as "mm:ss".
     */
    public static String updateTime(int ms) {
        // Integer division drops the part second: 125999 gives "02:05". Past 99 minutes the
        // minutes take three digits.
        int seconds = ms / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
