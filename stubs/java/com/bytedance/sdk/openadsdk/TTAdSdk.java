// Replaces com.bytedance.sdk.openadsdk.TTAdSdk (the Pangle/CSJ ad SDK, not served here): a plain stand-in written from the app's callers
// (ad/TTAdManagerHolder, activity/LauncherActivity, ad.AdActivity/AdFragment/AdManager); no ad is ever served.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Initialisation always succeeds; the manager it hands out answers every request with "no ad". */
public final class TTAdSdk {

    public interface InitCallback {
        void success();

        void fail(int code, String message);
    }

    private static final TTAdManager MANAGER = new TTAdManager();
    private static boolean sInitSuccess;

    private TTAdSdk() {
    }

    /**
     * This always reports success at once, on the caller's thread; the SDK's init can call fail.
     */
    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        sInitSuccess = true;
        if (callback != null) {
            callback.success();
        }
    }

    public static boolean isInitSuccess() {
        return sInitSuccess;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    public static void updateAdConfig(TTAdConfig config) {
        // Nothing to update without ads.
    }
}
