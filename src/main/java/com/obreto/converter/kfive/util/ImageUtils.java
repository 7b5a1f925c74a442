package com.obreto.converter.kfive.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {

    /**
     * Writes the picture at srcPath resized to width x height, in the given format, to outPath.
     */
    public static void compress(String srcPath, float width, float height, Bitmap.CompressFormat format, String outPath) {
        Bitmap src = BitmapFactory.decodeFile(srcPath);
        if (src == null) return;
        // The casts truncate and the size is floored at 1, since createScaledBitmap throws on 0.
        // For example 0.4 becomes 1. Aspect ratio is not kept.
        Bitmap scaled = Bitmap.createScaledBitmap(src, Math.max(1, (int) width), Math.max(1, (int) height), true);
        // Quality is fixed at 90. It has no effect for PNG.
        save(scaled, format, 90, outPath);
    }

    /**
     * Writes the picture at srcPath scaled by scale (1 keeps the size), in the given format and
     * quality (0-100), to outPath.
     */
    public static void compress(String srcPath, float scale, Bitmap.CompressFormat format, int quality, String outPath) {
        Bitmap src = BitmapFactory.decodeFile(srcPath);
        if (src == null) return;
        // Scale 1 reuses the decoded bitmap. Example: 1000x750 at 0.5 gives 500x375.
        Bitmap scaled = scale == 1f ? src : Bitmap.createScaledBitmap(src,
                Math.max(1, Math.round(src.getWidth() * scale)), Math.max(1, Math.round(src.getHeight() * scale)), true);
        // Values above 100 are capped at 100.
        save(scaled, format, Math.min(quality, 100), outPath);
    }

    private static void save(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String outPath) {
        // Errors are only printed, so callers get no signal when the write fails.
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Current time to the millisecond, for file names.
     */
    public static String getTimeStamp() {
        // Fixed locale and millisecond precision, so names keep the same digits on any device and
        // differ from one millisecond to the next.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date());
    }

    /**
     * Has the media scanner pick up the file at path so other apps see it.
     */
    public static void refreshSystemMedia(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
