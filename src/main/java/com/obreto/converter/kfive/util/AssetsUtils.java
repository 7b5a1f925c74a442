/*
 * Copies one bundled asset to a file path in fixed-size chunks.
 */
package com.obreto.converter.kfive.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {

    /**
     * Copies the asset assetPath (e.g. "music/a.mp3") to destPath; false if anything failed.
     */
    public static boolean copyFile(Context context, String assetPath, String destPath) {
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(destPath)) {
            // The copy reads 8 KB at a time until read returns -1, writing only len bytes so the
            // last short chunk adds no padding.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
