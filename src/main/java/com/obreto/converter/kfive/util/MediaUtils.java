/*
 * Scans shared storage by file extension for audio, video or pictures on a background thread and
 * hands the results to the main thread as MediaModel lists. load picks the extension list for the
 * kind, walk collects matches recursively, and each file becomes a model with its path, name,
 * size, upper-case extension and, for pictures, its pixel size. FileManager uses the same walk.
 * The remaining methods remove media-store rows by path and turn milliseconds or "HH:mm:ss"
 * strings into display times.
 */
package com.obreto.converter.kfive.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.obreto.converter.kfive.entity.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Finds media files on shared storage, tells the media store about new and deleted files, and
 * formats play times.
 */
public class MediaUtils {

    /** Answered on the main thread with the files found (newest first). */
    public interface LoadMediaCallback {
        void callback(ArrayList<MediaModel> data);
    }

    /**
     * These kind codes are read only inside load, to choose the extension list and whether to read
     * picture bounds.
     */
    private static final int AUDIO = 0;
    private static final int VIDEO = 1;
    private static final int PICTURE = 2;

    /**
     * Entries are lower case with no dot, because walk lower-cases the file's extension before the
     * lookup; "SONG.MP3" matches "mp3".
     */
    private static final List<String> AUDIO_EXT = Arrays.asList(
            "mp3", "wav", "aac", "m4a", "flac", "ogg", "amr", "wma", "pcm");
    private static final List<String> VIDEO_EXT = Arrays.asList(
            "mp4", "3gp", "mkv", "avi", "mov", "flv", "webm", "wmv", "m4v", "ts");
    private static final List<String> PICTURE_EXT = Arrays.asList(
            "jpg", "jpeg", "png", "webp", "gif", "bmp");

    /** All audio files on shared storage. */
    public static void loadAudios(Context context, LoadMediaCallback callback) {
        load(context, Environment.getExternalStorageDirectory(), AUDIO, callback);
    }

    /** The audio files inside one folder (and its subfolders). */
    public static void loadAudios(Context context, String folder, LoadMediaCallback callback) {
        load(context, new File(folder), AUDIO, callback);
    }

    public static void loadVideos(Context context, LoadMediaCallback callback) {
        load(context, Environment.getExternalStorageDirectory(), VIDEO, callback);
    }

    public static void loadPictures(Context context, LoadMediaCallback callback) {
        load(context, Environment.getExternalStorageDirectory(), PICTURE, callback);
    }

    private static void load(Context context, File root, int kind, LoadMediaCallback callback) {
        Context app = context.getApplicationContext();
        // Created on the caller's thread but bound to the main looper, so the callback runs on the
        // main thread wherever load is called from.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<String> exts = kind == AUDIO ? AUDIO_EXT : kind == VIDEO ? VIDEO_EXT : PICTURE_EXT;
            ArrayList<File> files = new ArrayList<>();
            walk(root, exts, files);
            // Comparing b before a sorts by descending modification time, so the newest file comes
            // first.
            Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            ArrayList<MediaModel> data = new ArrayList<>();
            for (File file : files) {
                MediaModel model = new MediaModel();
                model.setPath(file.getAbsolutePath());
                model.setName(file.getName());
                model.setSize(Formatter.formatFileSize(app, file.length()));
                String name = file.getName();
                // The text after the last dot, upper-cased; walk only admits names with a dot past
                // the first character, so "clip.Mp4" gives "MP4".
                model.setMimeType(name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT));
                if (kind == PICTURE) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the header is read and no pixels are allocated; for a file that cannot
                    // be decoded, outWidth and outHeight come back as -1.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    model.setWidth(options.outWidth);
                    model.setHeight(options.outHeight);
                }
                data.add(model);
            }
            // The list is built wholly on the worker thread before being posted, so the callback
            // receives it complete.
            main.post(() -> callback.callback(data));
        }).start();
    }

    /** Collects the files with one of the extensions; hidden files and folders are skipped. */
    static void walk(File dir, List<String> exts, List<File> out) {
        File[] children = dir.listFiles();
        // listFiles gives null for an unreadable folder or a plain file, and then nothing is
        // added.
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            // Any name starting with a dot is skipped, whether file or folder, so hidden folders
            // are not searched.
            if (name.startsWith(".")) continue;
            if (child.isDirectory()) {
                walk(child, exts, out);
            } else {
                int dot = name.lastIndexOf('.');
                // Only the text after the last dot counts; "a.b.MP3" matches as "mp3", and a name
                // with no dot never matches.
                if (dot > 0 && exts.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                    out.add(child);
                }
            }
        }
    }

    /** Has the media scanner index the file, so other apps and the lists here see it. */
    public static void refreshSystemMedia(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void deleteAudio(Context context, String path) {
        deleteRow(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path);
    }

    public static void deleteVideo(Context context, String path) {
        deleteRow(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
    }

    public static void deletePicture(Context context, String path) {
        deleteRow(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
    }

    /** Removes the media-store row of the file; the file itself is left to the caller. */
    private static void deleteRow(Context context, Uri uri, String path) {
        if (path == null) return;
        // Rows whose DATA column equals the path exactly are removed; when no row matches, nothing
        // is deleted.
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    /** Milliseconds as "mm:ss". */
    public static String transformTime(int ms) {
        // Integer division drops the leftover milliseconds, and minutes are not capped at 59:
        // 125999 ms gives "02:05", and 3700000 ms gives "61:40".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Milliseconds as "HH:mm:ss". */
    public static String updateTime3(int ms) {
        return formatHms(ms / 1000);
    }

    /** The length from start to end, both "HH:mm:ss", as "HH:mm:ss". */
    public static String calcTime3(String start, String end) {
        // For example, "00:01:30" to "00:02:05" is 125 - 90 = 35 seconds, giving "00:00:35".
        return formatHms(toSeconds(end) - toSeconds(start));
    }

    private static int toSeconds(String hms) {
        int seconds = 0;
        // Parts are folded in base 60, so "1:02:03" gives 3723 and "05:30" gives 330; a part that
        // is not a number throws NumberFormatException.
        for (String part : hms.trim().split(":")) {
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds;
    }

    private static String formatHms(int seconds) {
        // For example, 3723 seconds gives "01:02:03"; hours are not wrapped at 24.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
