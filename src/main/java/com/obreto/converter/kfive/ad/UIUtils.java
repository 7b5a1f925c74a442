/*
 * Reads screen size from the context's display metrics and converts between pixels and dp by
 * dividing by the density.
 */
package com.obreto.converter.kfive.ad;

import android.content.Context;
import android.util.DisplayMetrics;

//屏幕尺寸工具，开屏广告请求尺寸用
public class UIUtils {

    public static int getScreenWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: 1080 px wide at density 2.75 gives about 392.7 dp.
        return dm.widthPixels / dm.density;
    }

    public static float px2dip(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
