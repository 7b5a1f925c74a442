// Replaces com.xiao.nicevideoplayer.NiceUtil (NiceVideoPlayer, a library no registry serves); a replacement
// written from the app's callers.
package com.xiao.nicevideoplayer;

import java.util.Locale;

public final class NiceUtil {
    private NiceUtil() {
    }

    /** Milliseconds as "mm:ss", or "HH:mm:ss" from one hour on. */
    public static String formatTime(long milliseconds) {
        long total = milliseconds / 1000;
        long h = total / 3600, m = total / 60 % 60, s = total % 60;
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
